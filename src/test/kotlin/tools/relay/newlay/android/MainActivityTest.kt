package tools.relay.newlay.android

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tools.relay.newlay.server.TestRelay
import tools.relay.newlay.server.TestSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val client = HttpClient(CIO) { install(WebSockets) }

    @After
    fun stopRelay() {
        client.close()
        click("Stop")
        // Waiting for ERROR as well as STOPPED lets teardown finish when a test left the relay
        // failed or never started it.
        host.until { RelayForegroundService.phase.let { it == RelayPhase.STOPPED || it == RelayPhase.ERROR } }
    }

    /**
     * Walks the view tree depth first from the window's decor view, parent before children, so
     * every descendant is searched.
     */
    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    private fun click(label: String) = views().first { it is TextView && it.text == label }.performClick()

    private fun savePort(text: String) {
        views().filterIsInstance<EditText>().first { it.hint == "Port" }.setText(text)
        click("Save port")
    }

    /**
     * Binding port 0 on loopback lets the OS choose an unused port, and the socket is closed again
     * before the relay is told to use it.
     */
    private fun freePort() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    /** Saves a free port, presses Start and waits for RUNNING; returns the address the activity shows. */
    private fun start(): String {
        val port = freePort()
        savePort("$port")
        click("Start")
        host.until { RelayForegroundService.phase == RelayPhase.RUNNING }
        host.until(3_000) { texts().any { it.startsWith("ws://") } }
        return texts().first { it.startsWith("ws://") }.also { assertEquals("ws://127.0.0.1:$port/", it) }
    }

    private fun connect(address: String) = runBlocking { TestSocket(client.webSocketSession(address), address) }

    private val configText get() = File(activity.filesDir, "newlay.toml").readText()

    @Test
    fun startServesAtTheShownAddressAndStopStops() {
        assertTrue(texts().contains("STOPPED"))
        // A non-numeric port and 70000 are both refused with a message, and nothing is written to
        // newlay.toml yet.
        savePort("x")
        assertTrue(texts().contains("port must be a number"))
        savePort("70000")
        assertTrue(texts().contains("not saved: port out of range: 70000"))
        assertFalse(File(activity.filesDir, "newlay.toml").exists())

        val address = start()
        // The saved port lands in newlay.toml as listen_port, taken from the address after
        // stripping the trailing slash.
        assertTrue(configText.contains("listen_port = ${address.substringAfterLast(':').trimEnd('/')}"))
        val ws = connect(address)
        // A REQ for kind 1 answered by EOSE with the same subscription id shows the relay is
        // serving.
        runBlocking { ws.send("""["REQ","s",{"kinds":[1]}]"""); assertEquals("s", ws.next("EOSE")[1].jsonPrimitive.content) }

        click("Stop")
        host.until { RelayForegroundService.phase == RelayPhase.STOPPED }
        host.until(3_000) { texts().contains("not listening") }
        assertTrue(runBlocking { ws.awaitClosed() })
    }

    @Test
    fun bootSchedulesAStartOnlyWhenThePreferenceIsOn() {
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(activity, boot)
        assertNull(alarms.peekNextScheduledAlarm())
        click("Start on boot")
        BootReceiver().onReceive(activity, boot)
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm's pending intent targets RelayForegroundService and is a foreground-service
        // start.
        assertEquals(RelayForegroundService::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertTrue(shadowOf(alarm.operation).isForegroundService)
    }

    /** Picks [file] as the document for the picker the activity opened last. */
    private fun pick(file: File) {
        // The picker is the activity's last started activity-for-result; its result is fed back
        // with the file's Uri, then the wait lasts until BackupService is idle with a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        host.until { BackupService.phase == BackupPhase.IDLE && BackupService.lastResult != null }
    }

    @Test
    fun backupThenRestoreThroughTheButtons() {
        val dir = Files.createTempDirectory("newlay-archive").toFile()
        val note = TestRelay.signed(TestRelay.key(3), content = "kept")
        // Element 2 of the reply to the published note is the accepted flag, which must be true.
        connect(start()).let { ws -> runBlocking { assertTrue(ws.publish(note)[2].jsonPrimitive.boolean) } }
        click("Stop")
        host.until { RelayForegroundService.phase == RelayPhase.STOPPED }

        click("Back up")
        pick(File(dir, "backup.zip"))
        assertEquals("backup complete: 1 events, 0 blobs", BackupService.lastResult)
        click("Restore")
        pick(File(dir, "backup.zip"))
        host.until(3_000) { texts().any { it.startsWith("restore complete: 1 events, 0 blobs") } }

        // After restart, the note's id coming back for a kind-1 REQ shows the restored store holds
        // it.
        val ws = connect(start())
        runBlocking {
            ws.send("""["REQ","s",{"kinds":[1]}]""")
            assertEquals(note.id.hex, ws.next("EVENT")[2].jsonObject["id"]!!.jsonPrimitive.content)
        }
        dir.deleteRecursively()
    }

    @Test
    fun coordinatorPubkeyShowsOnceRunning() {
        // The config is the default one plus a [cordn] section enabling the coordinator, written
        // before Start so the relay reads it.
        File(activity.filesDir, "newlay.toml").writeText(
            ConfigBootstrap.defaultConfig(File(activity.filesDir, "newlay").path) + "\n[cordn]\nenabled = true\n")
        start()
        val pubkey = RelayForegroundService.coordinatorPubkeyHex!!
        // The pubkey the service exposes must match the one derived from the key file at
        // newlay/cordn.key.
        assertEquals(CordnKey.pubkeyHex(File(activity.filesDir, "newlay/cordn.key")), pubkey)
        host.until(3_000) { texts().contains(StatusFormat.shortHex(pubkey)) }
    }
}
