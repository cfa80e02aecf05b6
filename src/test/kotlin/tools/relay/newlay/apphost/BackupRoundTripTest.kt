/*
 * Backs up a stopped test relay into a ZIP, restores it and checks that events, deletions, blobs,
 * tier assignments, config and identity key all survive. backedUpRelay fills a live relay over
 * WebSocket, a Blossom upload and admin RPC, stops the node, then passes a rebuilt config to
 * BackupHost.backupBlocking. Both tests start from the Source that backedUpRelay returns. restore
 * wraps BackupHost.restoreBlocking with force on and records each progress phase. Every file is
 * written under the per-instance temp dir, which clean deletes after each test.
 */
package tools.relay.newlay.apphost

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.log.logSink
import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex
import tools.relay.newlay.server.RelayNode
import tools.relay.newlay.server.TestRelay
import tools.relay.newlay.server.TestRelay.Companion.key
import tools.relay.newlay.server.TestRelay.Companion.signed
import tools.relay.newlay.server.TestSocket
import tools.relay.newlay.server.backup.BackupFormatException
import tools.relay.newlay.server.backup.BackupManifest

// Robolectric: ktor's logger loads android.os.Build when the Android classes are on the classpath.
@RunWith(RobolectricTestRunner::class)
class BackupRoundTripTest {
    /**
     * Alice publishes every event and uploads the blob.
     */
    private val alice = key(1)
    /**
     * The tiers config assigns this key to the can_admin tier, so its NIP-98-signed RPC calls are
     * accepted.
     */
    private val admin = key(2)
    /**
     * Bob never connects; he only receives the member tier through the admin RPC, and the restored
     * relay must still list that assignment.
     */
    private val bob = key(3)
    /**
     * Store map size of 64 MiB (64 shl 20 = 67,108,864 bytes), used for backup, restore and the
     * restored RelayNode.
     */
    private val map = 64L shl 20
    /**
     * A JUnit test instance is created per test method, so each test gets its own temp dir.
     */
    private val tmp = Files.createTempDirectory("newlay-backup").toFile()
    /**
     * The restore report must return this identity key text unchanged, trailing newline included.
     */
    private val keyText = "ab".repeat(32) + "\n"
    /**
     * TOML tier setup: anonymous connections default to rank 0, and the admin pubkey is pinned to
     * the admin tier.
     */
    private val tiers = """
        default_tier = "anon"
        [tier.anon]
        rank = 0
        [tier.member]
        rank = 10
        [tier.admin]
        rank = 100
        can_admin = true
        [[assignment]]
        pubkey = "${admin.pubkey.hex}"
        tier = "admin"
    """.trimIndent()

    /**
     * Replaces the global logSink with a no-op before each test.
     */
    @Before fun quiet() { logSink = { _, _, _, _ -> } }

    /**
     * Removes the archive, key file, restored dirs and any parked pre-restore dirs.
     */
    @After fun clean() { tmp.deleteRecursively() }

    /**
     * Expected data for the restore checks: the archive, its manifest, the event ids that must
     * come back, the deleted event, and the uploaded blob bytes.
     */
    private class Source(val zip: File, val manifest: BackupManifest, val kept: Set<String>, val gone: Event, val blob: ByteArray)

    /** A running relay gets events, a blob and an admin tier assignment; stopped, it is backed up into a ZIP. */
    private fun backedUpRelay(): Source = runBlocking {
        /**
         * The same key file is named in the live relay config and in the archived config, so the
         * manifest reports an identity key.
         */
        val keyFile = File(tmp, "id.key").apply { writeText(keyText) }
        TestRelay(tiers, "identity_key_file = \"${keyFile.path}\"").use { relay ->
            val ws = relay.connect()
            // Nostr timestamps are in seconds.
            val now = System.currentTimeMillis() / 1000
            val note = signed(alice, content = "keep")
            val gone = signed(alice, content = "gone")
            // Two kind-0 profiles 10 s apart: the newer one, p2, replaces p1, so p1 is not in the
            // kept set.
            val p1 = signed(alice, 0, "{\"name\":\"old\"}", createdAt = now - 10)
            val p2 = signed(alice, 0, "{\"name\":\"new\"}", createdAt = now)
            // Kind-5 deletion that names gone through an e tag; it produces the single tombstone
            // in the manifest.
            val del = signed(alice, 5, tags = listOf(listOf("e", gone.id.hex)))
            // Index 2 of the OK frame is the accepted flag.
            for (e in listOf(note, gone, p1, p2, del)) assertTrue(ws.publish(e)[2].jsonPrimitive.boolean)

            val blob = "hello backup".toByteArray()
            val sha = sha256(blob).toHex()
            // Blossom upload authorization: t upload, x set to the blob hash, and an expiration 60
            // s ahead.
            val tags = listOf(listOf("t", "upload"), listOf("x", sha), listOf("expiration", "${now + 60}"))
            val blossomAuth = "Nostr " + Base64.getEncoder().encodeToString(TestRelay.json(signed(alice, 24242, tags = tags)).toByteArray())
            assertEquals(HttpStatusCode.OK, relay.client.put(relay.httpUrl + "/upload") { header(HttpHeaders.Authorization, blossomAuth); setBody(blob) }.status)
            // Admin RPC assigns bob the member tier; the exact reply body is checked.
            assertEquals("""{"result":true}""", rpc(relay.client, relay.httpUrl, """{"method":"assigntier","params":["${bob.pubkey.hex}","member"]}"""))

            // Backup runs only after the node is stopped, on the data it left in its data dir.
            relay.node.stop()
            // The archived config is the tier setup plus a relay section with the same URL, data
            // dir, host, port and key file. The round-trip test later edits its data_dir and port.
            val config = "$tiers\n[relay]\nurl = \"${relay.url}\"\ndata_dir = \"${relay.dataDir.path}\"\n" +
                "listen_host = \"127.0.0.1\"\nlisten_port = ${relay.port}\nidentity_key_file = \"${keyFile.path}\"\n"
            val zip = File(tmp, "backup.zip")
            // use closes the writer once backupBlocking has returned the manifest.
            val manifest = ZipBackupWriter(FileOutputStream(zip)).use { BackupHost.backupBlocking(config, map, "jvm", it) }
            // Kept ids: the note, the newer profile and the deletion itself. gone is deleted and
            // p1 is replaced.
            Source(zip, manifest, setOf(note.id.hex, p2.id.hex, del.id.hex), gone, blob)
        }
    }

    /**
     * Posts a JSON-RPC body with the relay's RPC content type and a NIP-98 header signed by admin
     * over URL, method and body. Returns the raw reply text.
     */
    private suspend fun rpc(client: HttpClient, httpUrl: String, body: String): String =
        client.post("$httpUrl/") {
            header(HttpHeaders.ContentType, "application/nostr+json+rpc")
            header(HttpHeaders.Authorization, TestRelay.nip98(admin, httpUrl, "POST", body.toByteArray()))
            setBody(body.toByteArray())
        }.bodyAsText()

    /**
     * force = true lets the restore proceed into a dir that already holds data. The second test
     * shows the same call without force throws.
     */
    private fun restore(zip: File, dataDir: File, phases: MutableList<String> = ArrayList()) =
        ZipBackupReader(FileInputStream(zip)).use { reader ->
            BackupHost.restoreBlocking(reader = reader, dataDir = dataDir.path, mapSizeBytes = map, force = true,
                onProgress = { phase, _, _ -> phases += phase })
        }

    @Test
    fun relayDataRoundTripsThroughAZip() = runBlocking {
        // Manifest counts: 4 events, 1 tombstone from the deletion, and 1 blob.
        val src = backedUpRelay()
        // Alice's three live events and the relay's own NIP-43 member list (kind 13534).
        assertEquals(listOf(4L, 1L, 1L), listOf(src.manifest.eventCount, src.manifest.tombstoneCount, src.manifest.blobCount))
        assertTrue(src.manifest.hasConfig && src.manifest.hasIdentityKey)

        // The target dir does not exist yet.
        val appDir = File(tmp, "files/newlay")
        val phases = ArrayList<String>()
        val outcome = restore(src.zip, appDir, phases)
        val report = outcome.report
        // The target was empty, so nothing was parked.
        assertNull(outcome.preRestoreDir)
        assertTrue("events" in phases)
        // Every archived event is stored, and the one blob appears once as a row and once as a
        // file.
        assertEquals(listOf(src.manifest.eventCount, src.manifest.blobCount, src.manifest.blobCount), listOf(report.stored, report.blobRows, report.blobFiles))
        assertEquals(keyText, report.identityKeyText)

        // A relay booted from the archived config, moved to the restored dir and a new port.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // ServerSocket(0) picked a free port and released it. Here the archived listen_port is
        // read back so it can be swapped for that new port.
        val oldPort = Regex("listen_port = (\\d+)").find(report.configText!!)!!.groupValues[1]
        // data_dir is pointed at the restored dir. The old port is replaced both where it ends a
        // quoted value, as at the end of the url, and in listen_port. For example, ":41000\""
        // becomes ":52000\"".
        val config = report.configText!!.replace(Regex("data_dir = \".*\""), "data_dir = \"${appDir.path}\"")
            .replace(":$oldPort\"", ":$port\"").replace("listen_port = $oldPort", "listen_port = $port")
        // The cast fails the test if the restored config does not load.
        val node = (RelayNode.load(config, storeMapSizeBytes = map) as RelayNode.LoadResult.Ok).node.start()
        HttpClient(CIO) { install(WebSockets) }.use { client ->
            val url = "ws://127.0.0.1:$port"
            val http = "http://127.0.0.1:$port"
            try {
                val ws = TestSocket(client.webSocketSession(url), url)
                // REQ for all of alice's events; ids are collected until EOSE ends the stored
                // results.
                ws.send("""["REQ","all",{"authors":["${alice.pubkey.hex}"]}]""")
                val ids = HashSet<String>()
                while (true) {
                    val frame = ws.next()
                    if (frame[0].jsonPrimitive.content == "EOSE") break
                    if (frame[0].jsonPrimitive.content == "EVENT") ids += frame[2].jsonObject["id"]!!.jsonPrimitive.content
                }
                // The set must be exactly note, p2 and del: no replaced profile and no deleted
                // event.
                assertEquals(src.kept, ids)
                // The deletion outlives the restore: the deleted event is refused when sent again.
                assertFalse(ws.publish(src.gone)[2].jsonPrimitive.boolean)

                // The blob is fetched by its SHA-256 hex path and must match byte for byte.
                assertArrayEquals(src.blob, client.get("$http/${sha256(src.blob).toHex()}").bodyAsBytes())
                // Exactly one assignment must belong to bob.
                val assigned = Json.parseToJsonElement(rpc(client, http, """{"method":"listassignments","params":[]}"""))
                    .jsonObject["result"]!!.jsonArray.map { it.jsonObject }
                    .single { it["pubkey"]!!.jsonPrimitive.content == bob.pubkey.hex }
                assertEquals("member", assigned["tier"]!!.jsonPrimitive.content)
            } finally {
                // Stopped in finally so a failed assertion does not leave the node listening.
                node.stop()
            }
        }
    }

    @Test
    fun restoreParksTheOldDataAndRefusesACorruptArchive() {
        val src = backedUpRelay()
        // The target dir is created and holds a file, so the restore has to move it aside.
        val appDir = File(tmp, "newlay").apply { mkdirs() }
        File(appDir, "old.txt").writeText("old")

        // Forced restore into a non-empty dir parks the old contents and reports where they went.
        val outcome = restore(src.zip, appDir)
        val parked = File(outcome.preRestoreDir!!)
        // The parked dir is a sibling named after the target plus ".pre-restore-" and digits.
        assertTrue(parked.name.matches(Regex("newlay\\.pre-restore-\\d+")))
        assertEquals("old", File(parked, "old.txt").readText())
        assertFalse(File(appDir, "old.txt").exists())
        // Without force, a dir that holds data is refused.
        assertThrows(IllegalStateException::class.java) {
            // Called without force, while appDir now holds the restored data.
            ZipBackupReader(FileInputStream(src.zip)).use { BackupHost.restoreBlocking(it, appDir.path, map) }
        }

        // A damaged archive leaves the restored data as it was and no staging dir behind.
        val before = appDir.list()!!.toSet()
        // A copy of the archive with its first 64 bytes zeroed, which overwrites the start of the
        // first ZIP entry header.
        val bad = File(tmp, "bad.zip").apply { writeBytes(src.zip.readBytes().also { it.fill(0, 0, 64) }) }
        assertThrows(BackupFormatException::class.java) { restore(bad, appDir) }
        // The failed restore leaves the dir listing exactly as it was.
        assertEquals(before, appDir.list()!!.toSet())
        // No "<dir>.restoring" staging dir is left behind.
        assertFalse(File(appDir.path + ".restoring").exists())
    }
}
