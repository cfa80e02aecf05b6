package tools.relay.newlay.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts the relay once the device has booted, when the user asked for that ([BootPrefs]). */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && BootPrefs.startOnBoot(context)) {
            RelayForegroundService.scheduleStart(context)
        }
    }
}
