package tools.relay.newlay.android

import android.app.Service
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part under Robolectric, which only records the services an app starts: each started
 * intent goes to a live instance of its service (created on first use), a stopService or a
 * stopSelf destroys it, and the main looper runs with its clock kept in step with the wall clock.
 */
class AppHost {
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** One round: deliver started and stopped intents, run what is due on the main looper, end self-stopped services. */
    fun pump() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) services.remove((app.nextStoppedService ?: break).component!!.className)?.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS))
        services.values.removeAll { service -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
    }

    /** Pump until [done] holds; fails after [timeoutMillis]. */
    fun until(timeoutMillis: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            pump()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting (relay ${RelayForegroundService.phase} ${RelayForegroundService.errors})" }
            Thread.sleep(STEP_MILLIS)
        }
    }

    private companion object {
        const val STEP_MILLIS = 50L
    }
}
