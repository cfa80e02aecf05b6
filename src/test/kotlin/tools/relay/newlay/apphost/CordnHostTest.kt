/*
 * Runs the cordn coordinator on a test relay and talks to it the way a client would, over
 * gift-wrapped JSON-RPC events. withCoordinator writes the coordinator key file, starts a
 * TestRelay with a [cordn] section and starts CordnHost on the relay's port. Its finally blocks
 * stop the host and delete the key file. awaitProfile polls for the coordinator's kind-0
 * announcement. call wraps a kind-25910 request as kind 1059, publishes it and unwraps the reply.
 * The second test checks the rate-limit exemption and the reply to a request that is not JSON.
 */
package tools.relay.newlay.apphost

import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.cordn.protocol.GiftWrap
import tools.relay.newlay.server.TestRelay
import tools.relay.newlay.server.TestRelay.Companion.key
import tools.relay.newlay.server.TestRelay.Companion.signed
import tools.relay.newlay.server.TestSocket

// Robolectric: ktor's logger loads android.os.Build when the Android classes are on the classpath.
@RunWith(RobolectricTestRunner::class)
class CordnHostTest {
    /**
     * The first test asserts that the host reports this key's pubkey as its coordinator pubkey.
     */
    private val coordinator = key(7)
    /**
     * Sender of every request; replies are addressed to and unwrapped for this key.
     */
    private val client = key(8)

    /** A relay with `[cordn] enabled` plus [toml], hosting the coordinator as RelayForegroundService does. */
    private fun withCoordinator(toml: String = "", body: suspend (TestRelay, CordnHost) -> Unit) = runBlocking {
        // The coordinator's identity key file, named in the [cordn] section.
        val keyFile = File.createTempFile("cordn", ".key").apply { writeText("07".repeat(32) + "\n") }
        try {
            TestRelay("$toml\n[cordn]\nenabled = true\nidentity_key_file = \"${keyFile.path}\"\nprofile_name = \"phone coord\"").use { relay ->
                val host = CordnHost(relay.node, { path -> File(path).readText() })
                // Runs on the relay's own port, and is stopped in the finally below after the test
                // body.
                host.start(relay.port)
                try { body(relay, host) } finally { host.stopBlocking() }
            }
        } finally {
            keyFile.delete()
        }
    }

    /** The coordinator's kind-0 profile content, polled by REQ until the announcer published it. */
    private suspend fun awaitProfile(ws: TestSocket): JsonObject {
        // Up to 50 attempts, 200 ms apart (about 10 s), because the announcement is published
        // asynchronously.
        repeat(50) {
            // Each round keeps the content of the last EVENT seen before EOSE.
            ws.send("[\"REQ\",\"p\",{\"kinds\":[0],\"authors\":[\"${coordinator.pubkey.hex}\"]}]")
            var frame = ws.next()
            var content: String? = null
            while (frame[0].jsonPrimitive.content != "EOSE") {
                if (frame[0].jsonPrimitive.content == "EVENT") content = frame[2].jsonObject["content"]!!.jsonPrimitive.content
                frame = ws.next()
            }
            // Closing the subscription lets the next round reuse the id "p".
            ws.send("[\"CLOSE\",\"p\"]")
            if (content != null) return Json.parseToJsonElement(content).jsonObject
            delay(200)
        }
        throw AssertionError("no coordinator profile")
    }

    /**
     * Parses the event object at index 2 of an EVENT frame.
     */
    private fun event(frame: kotlinx.serialization.json.JsonArray): Event =
        (EventCodec.parse(frame[2].toString()) as ParseResult.Ok).event

    /** Sends [request] gift-wrapped to the coordinator and returns the unwrapped JSON-RPC reply. */
    private suspend fun call(ws: TestSocket, request: String): JsonObject {
        // Kind-25910 request signed by the client and p-tagged to the coordinator.
        val inner = signed(client, 25910, request, listOf(listOf("p", coordinator.pubkey.hex)))
        // Gift-wrapped as kind 1059 for the coordinator, using the inner event's timestamp.
        val ok = ws.publish(GiftWrap.wrap(inner, coordinator.pubkey, 1059, inner.createdAt))
        // On failure the whole OK frame is shown.
        assertTrue(ok.toString(), ok[2].jsonPrimitive.boolean)
        // The reply arrives on a kind-1059 subscription that the caller must open before call. The
        // wait is up to 10 s.
        val wrap = event(ws.next("EVENT", 10_000))
        // Stored (kind 1059) replies expire with the retention window.
        assertTrue(wrap.tags.any { it[0] == "expiration" })
        // Unwrapped with the client's secret bytes. A null result fails the test with an NPE.
        val reply = GiftWrap.unwrap(wrap, "08".repeat(32).hexToBytesStrict()!!)!!.inner
        // The inner reply must be signed by the coordinator.
        assertEquals(coordinator.pubkey, reply.pubkey)
        return Json.parseToJsonElement(reply.content).jsonObject
    }

    @Test
    fun announcesItselfAndAnswersGiftWrappedTools() = withCoordinator { relay, host ->
        assertEquals(coordinator.pubkey.hex, host.coordinatorPubkeyHex)
        val ws = relay.connect()
        // Matches profile_name from the [cordn] config.
        assertEquals("phone coord", awaitProfile(ws)["name"]!!.jsonPrimitive.content)

        // Subscribes before any call so the wrapped replies for the client are delivered.
        ws.send("[\"REQ\",\"r\",{\"kinds\":[1059],\"#p\":[\"${client.pubkey.hex}\"]}]")
        ws.next("EOSE")
        val tools = call(ws, """{"jsonrpc":"2.0","id":1,"method":"tools/list"}""")
        assertEquals(1, tools["id"]!!.jsonPrimitive.int)
        val names = tools["result"]!!.jsonObject["tools"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
        // tools/list must return exactly 11 tools.
        assertEquals(11, names.size)
        assertTrue(names.containsAll(listOf("kp_publish", "msg_post", "msg_fetch_many")))

        val posted = call(ws, """{"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"msg_post","arguments":{"gid":"g","msg_64":"AAEC"}}}""")
        // The first message posted to group g gets cursor 1.
        assertEquals(1, posted["result"]!!.jsonObject["structuredContent"]!!.jsonObject["cursor"]!!.jsonPrimitive.int)
        val fetched = call(ws, """{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"msg_fetch_many","arguments":{"groups":[{"gid":"g"}],"limit":10}}}""")
        val messages = fetched["result"]!!.jsonObject["structuredContent"]!!.jsonObject["messages"]!!.jsonArray
        // The fetch returns the posted base64 payload unchanged.
        assertEquals(listOf("AAEC"), messages.map { it.jsonObject["msg_64"]!!.jsonPrimitive.content })
        ws.close()
    }

    /**
     * With one event a minute per connection, requests addressed to the coordinator and the
     * coordinator's own (AUTHed) output skip the limit; other events do not.
     */
    @Test
    fun coordinatorTrafficPassesTheRateGateAndMalformedRequestsGetAnError() = withCoordinator(
        "default_tier = \"anon\"\n[tier.anon]\nrank = 0\npublishing_rate_limit = 1",
    ) { relay, _ ->
        val ws = relay.connect()
        // Subscribes to kind 25910 for the client, because the reply to the malformed request
        // arrives as a kind-25910 event.
        ws.send("[\"REQ\",\"r\",{\"kinds\":[25910],\"#p\":[\"${client.pubkey.hex}\"]}]")
        ws.next("EOSE")
        // With a limit of 1, the first ordinary event passes and the second is refused. The
        // refusal reason is at index 3 of the OK frame.
        assertTrue(ws.publish(signed(client, content = "one"))[2].jsonPrimitive.boolean)
        assertTrue(ws.publish(signed(client, content = "two"))[3].jsonPrimitive.content.startsWith("rate-limited:"))
        // A kind-25910 event p-tagged to another key is not exempt.
        val elsewhere = signed(client, 25910, "{}", listOf(listOf("p", key(9).pubkey.hex)))
        assertTrue(ws.publish(elsewhere)[3].jsonPrimitive.content.startsWith("rate-limited:"))

        // A request addressed to the coordinator passes the limit even though its content is not
        // JSON.
        val bad = signed(client, 25910, "not json", listOf(listOf("p", coordinator.pubkey.hex)))
        assertTrue(ws.publish(bad)[2].jsonPrimitive.boolean)
        val reply = event(ws.next("EVENT", 10_000))
        assertEquals(coordinator.pubkey, reply.pubkey)
        val error = Json.parseToJsonElement(reply.content).jsonObject
        // The id is JSON null, and -32700 is the JSON-RPC parse-error code.
        assertEquals("null", error["id"].toString())
        assertEquals(-32700, error["error"]!!.jsonObject["code"]!!.jsonPrimitive.int)
        ws.close()
    }
}
