/*
 * Checks that the Blossom /mirror endpoint fetches through KtorMirrorFetcher and that its
 * isBlocked hook can refuse loopback upstreams. A local HttpServer serves fixed bytes at /blob. A
 * relay is loaded with the fetcher, and the same authorized PUT is sent twice: first while private
 * addresses are blocked, then with allowLoopback set so the bytes are mirrored and served by their
 * hash.
 */
package tools.relay.newlay.apphost

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.relay.newlay.core.log.logSink
import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex
import tools.relay.newlay.server.RelayNode
import tools.relay.newlay.server.TestRelay
import tools.relay.newlay.workflow.Ssrf

// Robolectric: ktor's logger loads android.os.Build when the Android classes are on the classpath.
@RunWith(RobolectricTestRunner::class)
class KtorMirrorFetcherTest {
    @Test
    fun blossomMirrorGoesThroughTheSsrfGuard() = runBlocking {
        logSink = { _, _, _, _ -> }
        val bytes = "mirrored bytes".toByteArray()
        val sha = sha256(bytes).toHex()
        val upstream = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Replies 200 with the exact body length and the fixed bytes.
        upstream.createContext("/blob") { ex ->
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        upstream.start()
        var allowLoopback = false
        // The lambda reads allowLoopback on every check, so flipping the variable changes the
        // verdict without building a new fetcher.
        val fetcher = KtorMirrorFetcher(isBlocked = { !allowLoopback && Ssrf.isPrivateAddress(it) })
        val dir = Files.createTempDirectory("newlay-mirror").toFile()
        // A free port is picked and released, then handed to the relay config.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val toml = "[relay]\nurl = \"ws://127.0.0.1:$port\"\ndata_dir = \"${dir.path}\"\n" +
            "listen_host = \"127.0.0.1\"\nlisten_port = $port\n"
        val node = (RelayNode.load(toml, storeMapSizeBytes = 64L shl 20, mirrorFetcher = fetcher) as RelayNode.LoadResult.Ok).node.start()
        val client = HttpClient(CIO)
        try {
            node.resolvedPort()
            // Blossom upload token: a kind-24242 event tagged for upload of this hash, expiring 60
            // s ahead.
            val token = TestRelay.json(
                TestRelay.signed(
                    TestRelay.key(1), 24242,
                    tags = listOf(listOf("t", "upload"), listOf("x", sha), listOf("expiration", "${System.currentTimeMillis() / 1000 + 60}")),
                ),
            )
            // Sends the token base64-encoded after "Nostr ", with a JSON body naming the upstream
            // URL.
            suspend fun mirror() = client.put("http://127.0.0.1:$port/mirror") {
                header(HttpHeaders.Authorization, "Nostr " + Base64.getEncoder().encodeToString(token.toByteArray()))
                setBody("""{"url":"http://127.0.0.1:${upstream.address.port}/blob"}""")
            }
            val refused = mirror()
            assertEquals(HttpStatusCode.Forbidden, refused.status)
            // The refusal body names the private-address rule.
            assertTrue(refused.bodyAsText().contains("private or reserved address"))

            allowLoopback = true
            assertEquals(HttpStatusCode.OK, mirror().status)
            // After a successful mirror, the blob is served under its SHA-256 hex path.
            assertArrayEquals(bytes, client.get("http://127.0.0.1:$port/$sha").bodyAsBytes())
        } finally {
            client.close()
            node.stop()
            // The fetcher is passed in from outside and is closed here on its own.
            fetcher.close()
            upstream.stop(0)
            dir.deleteRecursively()
        }
    }
}
