/*
 * Runs the relay's HTTP bridge and its pairing WebSocket against a live relay from buzzRelay,
 * which each test closes through use. The bridge test signs a fresh NIP-98 Authorization header
 * for every request over the exact path, method and body bytes it sends. It checks writes, a
 * windowed query and a count. The pairing test reads the pairing URL from the NIP-11 document and
 * uses up the connection limit with refused upgrades. It then forwards a kind 24134 event from one
 * socket to the single subscriber of its #p key.
 */
package tools.relay.newlay.server.buzz

import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.server.PairingLimits
import tools.relay.newlay.server.TestRelay
import tools.relay.newlay.server.TestRelay.Companion.nip98

// Robolectric: ktor's logger loads android.os.Build when the Android classes are on the classpath.
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Posts three kind 9 messages to group g1 as member M, then reads them back through /query and
     * /count as U.
     */
    @Test
    fun httpBridgeEventsQueryAndCount() = runBlocking {
        buzzRelay().use { r ->
            suspend fun post(key: RelayIdentity, path: String, body: String): Pair<Int, JsonElement> {
                val bytes = body.toByteArray()
                val res = r.client.post(r.httpUrl + path) {
                    header("Authorization", nip98(key, r.httpUrl + path, "POST", bytes))
                    setBody(bytes)
                }
                return res.status.value to Json.parseToJsonElement(res.bodyAsText())
            }
            // Creates group g1 over an authenticated WebSocket, so the h-tagged posts below have
            // an existing group to go to.
            assertEquals(true to "", r.authed(O).pub(O, 9007, listOf(listOf("h", "g1"))))
            val ids = (1..3).map { i ->
                val ev = TestRelay.signed(M, 9, "m$i", listOf(listOf("h", "g1")), System.currentTimeMillis() / 1000 - 10 + i)
                val (status, res) = post(M, "/events", TestRelay.json(ev))
                assertEquals(200, status)
                assertEquals(true, res.jsonObject["accepted"]!!.jsonPrimitive.boolean)
                ev.id.hex
            }
            // X's tier may write, so the 403 below comes from the membership requirement, not from
            // the tier.
            val bad = TestRelay.signed(X, 9, "no", listOf(listOf("h", "g1")))
            assertEquals(403 to "restricted: not a relay member", post(X, "/events", TestRelay.json(bad)).let { it.first to it.second.jsonObject["error"]!!.jsonPrimitive.content })
            // a top-level window: newest 2 rows, then the window-bounds overlay (39006)
            val (qs, rows) = post(U, "/query", """[{"kinds":[9],"#h":["g1"],"top_level":true,"limit":2}]""")
            assertEquals(200, qs)
            val list = rows.jsonArray.map { it.jsonObject }
            // With limit 2 and newest first, only ids[2] then ids[1] come back; the filter on kind
            // 9 leaves out the overlay row.
            assertEquals(listOf(ids[2], ids[1]), list.filter { it.kind == 9 }.map { it["id"]!!.jsonPrimitive.content })
            assertEquals(39006, list.last().kind)
            assertEquals(RELAY.pubkey.hex, list.last()["pubkey"]!!.jsonPrimitive.content)
            // The count filter has no limit or top_level, so all three posts count.
            assertEquals(3L, post(U, "/count", """[{"kinds":[9],"#h":["g1"]}]""").second.jsonObject["count"]!!.jsonPrimitive.content.toLong())
            // No Authorization header gives 401, even for a trivial filter.
            assertEquals(401, r.client.post("${r.httpUrl}/count") { setBody("[{}]") }.status.value)
        }
    }

    @Test
    fun pairingRelayForwardsKind24134() = runBlocking {
        buzzRelay().use { r ->
            val nip11 = Json.parseToJsonElement(r.client.get(r.httpUrl) { header("Accept", "application/nostr+json") }.bodyAsText())
            // The advertised pairing URL is the relay's WebSocket URL plus /pair.
            assertEquals("${r.url}/pair", nip11.jsonObject["pairing_relay_url"]!!.jsonPrimitive.content)
            // A plain GET with no upgrade is refused with 400.
            assertEquals(400, r.client.get("${r.httpUrl}/pair").status.value)
            // upgrades that the /pair socket does not accept give their connection slots back
            repeat(PairingLimits().maxConns) {
                // Connection: close lets readText end when the server drops the socket; only the
                // status line is checked. The sessions below can connect after maxConns refusals
                // only if each refusal gave its slot back.
                java.net.Socket("127.0.0.1", r.port).use { s ->
                    s.getOutputStream().write("GET /pair HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: close\r\n\r\n".toByteArray())
                    assertEquals("HTTP/1.1 400 Bad Request", s.getInputStream().bufferedReader().readText().lines().first())
                }
            }
            val b = TestRelay.key(20)
            // Waits at most 5 s for the next frame and expects text holding a JSON array.
            suspend fun io.ktor.websocket.DefaultWebSocketSession.frame(): JsonArray =
                withTimeout(5_000) { Json.parseToJsonElement((incoming.receive() as Frame.Text).readText()).jsonArray }
            val a = r.client.webSocketSession("${r.url}/pair")
            // a subscribes to kind 24134 for b's key. Nothing is stored, so EOSE comes first.
            a.send(Frame.Text("""["REQ","a",{"kinds":[24134],"#p":["${b.pubkey.hex}"]}]"""))
            assertEquals("EOSE", a.frame()[0].jsonPrimitive.content)
            val other = r.client.webSocketSession("${r.url}/pair")
            other.send(Frame.Text("""["REQ","o",{"kinds":[24134],"#p":["${b.pubkey.hex}"]}]"""))
            // A second live REQ on the same #p value is closed with an error instead of being
            // added.
            assertEquals("""["CLOSED","o","error: #p already has a live subscriber"]""", other.frame().toString())
            val c = r.client.webSocketSession("${r.url}/pair")
            // 132 bytes: a first byte of 2, then the bytes 0 through 130, Base64-encoded.
            val content = Base64.getEncoder().encodeToString(byteArrayOf(2) + ByteArray(131) { it.toByte() })
            val ev = TestRelay.signed(TestRelay.key(21), 24134, content, listOf(listOf("p", b.pubkey.hex)))
            c.send(Frame.Text("""["EVENT",${TestRelay.json(ev)}]"""))
            assertEquals("""["OK","${ev.id.hex}",true,""]""", c.frame().toString())
            // The forwarded frame is ["EVENT", "a", event], so the event object sits at index 2.
            val got = a.frame()
            assertEquals("EVENT", got[0].jsonPrimitive.content)
            assertEquals(ev.id.hex, got[2].jsonObject["id"]!!.jsonPrimitive.content)
            val short = TestRelay.signed(TestRelay.key(21), 24134, "AgAA", listOf(listOf("p", b.pubkey.hex)))
            c.send(Frame.Text("""["EVENT",${TestRelay.json(short)}]"""))
            val refused = c.frame()
            assertEquals(false, refused[2].jsonPrimitive.boolean)
            // The refusal reason is passed as the assertion message, so a failure shows what the
            // relay answered.
            assertTrue(refused[3].jsonPrimitive.content, refused[3].jsonPrimitive.content.startsWith("invalid:"))
        }
    }
}
