/*
 * End-to-end tests against a real relay that TestRelay starts on a loopback port, using the Nostr
 * WebSocket protocol and HTTP through ktor's client. The shared config keeps anon tight (8 content
 * chars, no can_sync), so AUTH as the member visibly changes outcomes, and the admin assignment
 * lets the NIP-86 call succeed. Frames are read through TestSocket, which skips types it is not
 * waiting for, so the assertions depend on frame type rather than on the order in which different
 * types arrive.
 */
package tools.relay.newlay.server

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.negentropy.ArrayStorage
import tools.relay.newlay.core.negentropy.Negentropy
import tools.relay.newlay.core.negentropy.ReconcileResult
import tools.relay.newlay.core.toHex
import tools.relay.newlay.server.TestRelay.Companion.key
import tools.relay.newlay.server.TestRelay.Companion.signed

// Robolectric: ktor's logger loads android.os.Build when the Android classes are on the classpath.
@RunWith(RobolectricTestRunner::class)
class RelayServerTest {
    /**
     * Fixed identities from seeds 1 and 2; each is assigned a different tier below.
     */
    private val member = key(1)
    private val admin = key(2)

    /** Anonymous connections may send at most 8 content chars; members and admins the default. */
    private fun relay() = TestRelay(
        """
        default_tier = "anon"
        [tier.anon]
        rank = 0
        max_content_length = 8
        [tier.member]
        rank = 10
        can_sync = true
        [tier.admin]
        rank = 100
        can_admin = true
        [[assignment]]
        pubkey = "${member.pubkey.hex}"
        tier = "member"
        [[assignment]]
        pubkey = "${admin.pubkey.hex}"
        tier = "admin"
        [nip05]
        enabled = true
        [nip05.names]
        alice = "${member.pubkey.hex}"
        """.trimIndent(),
    )

    /**
     * An OK frame is ["OK", id, accepted, message]; these helpers pick out the accepted flag and
     * the message.
     */
    private fun ok(frame: kotlinx.serialization.json.JsonArray) = frame[2].jsonPrimitive.boolean
    private fun msg(frame: kotlinx.serialization.json.JsonArray) = frame[3].jsonPrimitive.content

    @Test
    fun publishAuthSubscribeCloseAndCount() = runBlocking {
        relay().use { relay ->
            val ws = relay.connect()
            // "hello relay" is 11 chars, over anon's cap of 8 but within the member's default.
            val first = signed(member, content = "hello relay")
            // The anonymous limits refuse the long content; AUTH as a member lifts them.
            assertEquals("invalid: content too long (11 > max 8 chars)", msg(ws.publish(first)))
            assertTrue(ok(ws.auth(member)))
            val accepted = ws.publish(first)
            // drop(1) removes the frame type, leaving id, accepted and an empty message.
            assertEquals(listOf(first.id.hex, "true", ""), accepted.drop(1).map { it.jsonPrimitive.content })
            assertEquals("duplicate: already have this event", msg(ws.publish(first)))

            // A signature over another id is refused after the policy gates pass.
            val other = signed(member, content = "other")
            // Putting first's signature on other keeps other's id consistent with its content, so
            // only signature checking rejects it.
            val forged = TestRelay.json(other).replace(other.sig.toHex(), first.sig.toHex())
            ws.send("[\"EVENT\",$forged]")
            val bad = ws.next("OK")
            assertEquals(false, ok(bad))
            assertEquals("invalid: bad signature", msg(bad))

            ws.send("""["REQ","s1",{"kinds":[1]}]""")
            // REQ first replays stored events, then sends EOSE; events after that are live.
            assertEquals(first.id.hex, ws.next("EVENT")[2].jsonObject["id"]!!.jsonPrimitive.content)
            assertEquals("s1", ws.next("EOSE")[1].jsonPrimitive.content)

            val writer = relay.connect()
            val live = signed(member, content = "live")
            assertTrue(ok(writer.publish(live)))
            // ws still has s1 open, so an event published on the second socket is pushed to it.
            assertEquals(live.id.hex, ws.next("EVENT")[2].jsonObject["id"]!!.jsonPrimitive.content)

            ws.send("""["CLOSE","s1"]""")
            ws.send("""["COUNT","c1",{"kinds":[1]}]""")
            // first and live: two stored kind-1 events.
            assertEquals(2L, ws.next("COUNT")[2].jsonObject["count"]!!.jsonPrimitive.long)
            assertTrue(ok(writer.publish(signed(member, content = "after"))))
            // After CLOSE, s1 receives nothing, even though a third event was stored.
            assertNull(ws.poll("EVENT", timeoutMs = 500))
            ws.send("""["COUNT","c2",{"kinds":[1]}]""")
            // The count of 3 shows that the "after" event was stored.
            assertEquals(3L, ws.next("COUNT")[2].jsonObject["count"]!!.jsonPrimitive.long)
        }
    }

    @Test
    fun negOpenNeedsSyncRightsAndReconciles() = runBlocking {
        relay().use { relay ->
            val ws = relay.connect()
            val ev = signed(member, content = "sync me")
            assertTrue(ok(ws.publish(ev)))
            // Starts from an empty local set, so reconciliation must list every matching relay
            // event as needed.
            val mine = Negentropy(ArrayStorage.of(emptyList()), 0)
            val open = """["NEG-OPEN","n1",{"kinds":[1]},"${mine.initiate().toHex()}"]"""
            ws.send(open)
            // The connection is still anonymous, and anon lacks can_sync.
            assertEquals("blocked: sync not allowed for this connection", ws.next("NEG-ERR")[2].jsonPrimitive.content)

            ws.auth(member)
            ws.send(open)
            // The !! fails the test if the reply is not strict hex.
            val reply = ws.next("NEG-MSG")[2].jsonPrimitive.content.hexToBytesStrict()!!
            val r = mine.reconcile(reply) as ReconcileResult.Ok
            // Only ev is stored, so the single needed id is its id.
            assertEquals(listOf(ev.id), r.needIds)
        }
    }

    @Test
    fun httpDocumentsHealthAndNip05() = runBlocking {
        relay().use { relay ->
            val doc = relay.client.get(relay.httpUrl + "/") { header(HttpHeaders.Accept, "application/nostr+json") }
            val nip11 = Json.parseToJsonElement(doc.bodyAsText()).jsonObject
            assertTrue(nip11["supported_nips"].toString().contains("42"))
            // The advertised limit equals anon's configured 8.
            assertEquals("8", nip11["limitation"]!!.jsonObject["max_content_length"].toString())
            assertTrue(relay.client.get(relay.httpUrl + "/").bodyAsText().contains("connect via websocket"))

            assertEquals("ok", relay.client.get(relay.httpUrl + "/health").bodyAsText().trim())

            // The lookup uses "Alice" and finds the configured "alice", so name lookup here
            // ignores case.
            val names = relay.client.get(relay.httpUrl + "/.well-known/nostr.json?name=Alice").bodyAsText()
            assertEquals(member.pubkey.hex, Json.parseToJsonElement(names).jsonObject["names"]!!.jsonObject["alice"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun nip86BanNeedsAnAdminAndReachesTheLiveConnection() = runBlocking {
        relay().use { relay ->
            val body = """{"method":"banpubkey","params":["${member.pubkey.hex}","spam"]}""".toByteArray()
            suspend fun rpc(auth: String?) = relay.client.post(relay.httpUrl + "/") {
                header(HttpHeaders.ContentType, "application/nostr+json+rpc")
                if (auth != null) header(HttpHeaders.Authorization, auth)
                setBody(body)
            }
            val victim = relay.connect()
            assertTrue(ok(victim.auth(member)))

            // No header gives 401; a valid NIP-98 header from a non-admin gives 403; only the
            // admin's call succeeds.
            assertEquals(HttpStatusCode.Unauthorized, rpc(null).status)
            assertEquals(HttpStatusCode.Forbidden, rpc(TestRelay.nip98(member, relay.httpUrl, "POST", body)).status)
            assertEquals("""{"result":true}""", rpc(TestRelay.nip98(admin, relay.httpUrl, "POST", body)).bodyAsText())

            // The ban closes the victim's live socket, and a new connection's EVENT is refused.
            assertTrue(victim.awaitClosed())
            // The new connection never sends AUTH, yet the event is refused because its author is
            // banned.
            val again = relay.connect()
            assertEquals("blocked: this pubkey is banned on this relay", msg(again.publish(signed(member, content = "x"))))
        }
    }

    @Test
    fun ipGateCapsConnectionsAndFreesTheSlotOfARefusedUpgrade() = runBlocking {
        // Allows one connection per IP, loopback included.
        TestRelay("[ip_gate]\nmax_connections_per_ip = 1").use { relay ->
            // An upgrade header without `Connection: Upgrade` is answered by GET /, not the socket.
            java.net.Socket("127.0.0.1", relay.port).use { s ->
                s.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: close\r\n\r\n".toByteArray())
                assertEquals("HTTP/1.1 200 OK", s.getInputStream().bufferedReader().readText().lines().first())
            }
            // Gives the server time to release the slot the refused upgrade held before the next
            // connect.
            delay(100)
            // The AUTH frame shows this upgrade completed and took the only slot.
            assertTrue(relay.connect().poll("AUTH") != null)
            // A second connect while the first is still open is refused with 429 during the
            // handshake.
            assertTrue(runCatching { relay.connect() }.exceptionOrNull()!!.message!!.contains("429"))
        }
    }
}
