package tools.relay.newlay.android

import android.view.View
import android.widget.Button
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app in its host: launches [MainActivity], presses Start, prints the address and keeps the
 * relay serving (ws://127.0.0.1:7777/ with the default config) until the process is stopped.
 * Not a test (surefire's default includes skip the name):
 * `mvn -B test -Dtest=NewlayApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class NewlayApp {
    @Test
    fun run() {
        val host = AppHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val found = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Start", View.FIND_VIEWS_WITH_TEXT) }
        found.first { it is Button && it.text == "Start" }.performClick()
        host.until { RelayForegroundService.phase.let { it == RelayPhase.RUNNING || it == RelayPhase.ERROR } }
        check(RelayForegroundService.phase == RelayPhase.RUNNING) { "the relay did not start: ${RelayForegroundService.errors}" }
        // Surefire keeps the test's System.out in a report file; the process's own stderr reaches the console.
        PrintStream(FileOutputStream(FileDescriptor.err), true).println("newlay relay listening on ${RelayForegroundService.address}")
        while (true) {
            host.pump()
            Thread.sleep(50)
        }
    }
}
