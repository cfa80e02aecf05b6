package tools.relay.newlay.android

import android.content.Context
import android.content.SharedPreferences

/**
 * One persisted preference: whether the app should start its own
 * relay automatically once the device finishes booting. Default off.
 * Stored in SharedPreferences rather than in the relay's config file.
 */
object BootPrefs {
    private const val PREFS_NAME = "newlay.app"
    private const val KEY_START_ON_BOOT = "startOnBoot"

    /**
     * MODE_PRIVATE keeps the file readable by this app only.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A key that was never written reads as false, so start on boot stays off until it is set.
     */
    fun startOnBoot(context: Context): Boolean =
        prefs(context).getBoolean(KEY_START_ON_BOOT, false)

    fun setStartOnBoot(context: Context, enabled: Boolean) {
        // apply() writes asynchronously, so a read made right after this sees the new value in
        // memory first.
        prefs(context).edit().putBoolean(KEY_START_ON_BOOT, enabled).apply()
    }
}
