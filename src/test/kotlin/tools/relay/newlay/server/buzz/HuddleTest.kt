/*
 * Covers huddles, which are voice rooms tied to a parent channel P and backed by a private
 * ephemeral stream B. The creator starts one with kind 48100, whose content names B. Peers open
 * /huddle/B/audio, answer the relay's challenge with a signed kind 22242 event, and send binary
 * frames. Each frame reaches the other peers with the sender's peer index prepended. Queries for
 * 48101, 48104 and 48103 under #h P report joins, liveness and the end. The last leave, or the
 * reaper once B's ttl runs out, archives B. A final test shows kind 20001 presence returned
 * through the HTTP bridge as a relay-signed row.
 */
package tools.relay.newlay.server.buzz

import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.server.TestRelay
import tools.relay.newlay.server.TestRelay.Companion.nip98

// Robolectric: ktor's logger loads android.os.Build when the Android classes are on the classpath.
@RunWith(RobolectricTestRunner::class)
class HuddleTest {
    /**
     * Builds an h tag naming channel g.
     */
    private fun h(g: String) = listOf("h", g)

    /** Parent channel P (M joins it), backing stream B created by O, and O's 48100 start. */
    private suspend fun startHuddle(r: TestRelay, ttl: Int): Pair<String, String> {
        // Random ids keep channels from different tests apart in the relay's data.
        val p = UUID.randomUUID().toString()
        val b = UUID.randomUUID().toString()
        val o = r.authed(O)
        assertEquals(true to "", o.pub(O, 9007, listOf(h(p))))
        // M joins only P; the audio test relies on P's members being added to B when they join.
        assertEquals(true to "", r.authed(M).pub(M, 9021, listOf(h(p))))
        // B is private and carries the given ttl. The 48100 start must reference such a stream
        // owned by its signer.
        assertEquals(true to "", o.pub(O, 9007, listOf(h(b), listOf("private"), listOf("ttl", "$ttl"))))
        assertEquals(true to "", o.pub(O, 48100, listOf(h(p)), """{"ephemeral_channel_id":"$b"}"""))
        return p to b
    }

    /**
     * Reads the next frame as a JSON object; the cast fails if a binary frame arrives first.
     */
    private suspend fun DefaultWebSocketSession.json(): JsonObject =
        Json.parseToJsonElement((incoming.receive() as Frame.Text).readText()).jsonObject

    /** Opens the audio socket for [b] and authenticates as [key]; returns the socket and the relay's first answer. */
    private suspend fun audio(r: TestRelay, b: String, key: RelayIdentity, parent: String, version: Int = 2): Pair<DefaultWebSocketSession, JsonObject> {
        // The relay speaks first with a challenge, which the kind 22242 event signs together with
        // the relay URL. The auth message also names the parent channel and the protocol version,
        // 2 by default.
        val ws = r.client.webSocketSession("${r.url}/huddle/$b/audio")
        val challenge = ws.json()["challenge"]!!.jsonPrimitive.content
        val auth = TestRelay.json(TestRelay.signed(key, 22242, tags = listOf(listOf("relay", r.url), listOf("challenge", challenge))))
        ws.send(Frame.Text("""{"type":"auth","event":$auth,"parent_channel_id":"$parent","protocol_version":$version}"""))
        return ws to ws.json()
    }

    @Test
    fun huddleLifecycleAudioAndLiveness() = runBlocking {
        buzzRelay().use { r ->
            val (p, b) = startHuddle(r, 3600)
            val u = r.authed(U)
            assertEquals(
                false to "invalid: Huddle start must reference the signer's active private ephemeral stream",
                u.pub(U, 48100, listOf(h(p)), """{"ephemeral_channel_id":"$b"}"""),
            )
            // A plain GET on the audio path, with no upgrade, is refused with 400.
            assertEquals(400, r.client.get("${r.httpUrl}/huddle/$b/audio").status.value)
            // Protocol version 1 is answered with the code unsupported_version instead of joined.
            assertEquals("unsupported_version", audio(r, b, M, p, version = 1).second["code"]!!.jsonPrimitive.content)
            // M (member of P) is auto-added to B and joins; O joins next and receives M's audio
            val (mWs, joined) = audio(r, b, M, p)
            assertEquals("joined", joined["type"]!!.jsonPrimitive.content)
            val (oWs, oJoined) = audio(r, b, O, p)
            // O's join reply lists both peers, M and O.
            assertEquals(2, oJoined["peers"]!!.jsonArray.size)
            val frame = ByteArray(20) { it.toByte() }
            mWs.send(Frame.Binary(true, frame))
            // Skips any text frames and waits up to 5 s for the first binary frame.
            val got = withTimeout(5_000) { var f: Frame; do { f = oWs.incoming.receive() } while (f !is Frame.Binary); f.readBytes() }
            // Expected bytes are M's peer_index as one leading byte, followed by the 20 bytes M
            // sent.
            assertArrayEquals(byteArrayOf(joined["peer_index"]!!.jsonPrimitive.content.toByte()) + frame, got)
            // After the two joins, two 48101 events are found under #h P.
            assertEquals(2, u.req("""{"kinds":[48101],"#h":["$p"]}""").first.size)
            // liveness REQ answers for the parent channel while B has live peers
            val live = u.req("""{"kinds":[48104],"#h":["$p"]}""").first.single()
            // The liveness row's d tag names the backing stream B.
            assertEquals(b, live.tag("d"))
            assertEquals("restricted: huddle liveness requires an authorized #h channel", u.req("""{"kinds":[48104]}""").second)
            // both leave: the last one out archives B and ends the huddle
            mWs.send(Frame.Text("""{"type":"leave"}"""))
            oWs.send(Frame.Text("""{"type":"leave"}"""))
            var ended = emptyList<JsonObject>()
            // Polls up to 50 × 100 ms for the 48103 end event after both peers leave.
            for (i in 0 until 50) { ended = u.req("""{"kinds":[48103],"#h":["$p"]}""").first; if (ended.isNotEmpty()) break; delay(100) }
            assertEquals(1, ended.size)
            assertEquals("true", r.authed(O).req("""{"kinds":[39000],"#d":["$b"]}""").first.single().tag("archived"))
            // A user other than the creator cannot publish the end of the huddle.
            assertEquals(false to "invalid: only the Huddle creator or relay may end it", u.pub(U, 48103, listOf(h(p)), """{"ephemeral_channel_id":"$b"}"""))
        }
    }

    @Test
    fun reaperEndsALiveHuddle() = runBlocking {
        // ephemeral_ttl_override = 3 goes under [buzz]. Together with ttl 3 on B, the reaper tears
        // the room down within seconds.
        buzzRelay(buzz = "ephemeral_ttl_override = 3").use { r ->
            val (p, b) = startHuddle(r, 3)
            val (ws, joined) = audio(r, b, M, p)
            assertEquals("joined", joined["type"]!!.jsonPrimitive.content)
            // the reaper archives B once its ttl runs out and the room is torn down: the socket closes
            val closed = withTimeoutOrNull(15_000) { while (!ws.incoming.receiveCatching().isClosed) Unit; true }
            assertEquals(true, closed)
        }
    }

    @Test
    fun presenceIsTrackedAndSynthesized() = runBlocking {
        buzzRelay().use { r ->
            val m = r.authed(M)
            // M announces presence with kind 20001 over its own socket.
            assertEquals(true to "", m.pub(M, 20001, content = "online"))
            suspend fun query(): String {
                // Queries M's presence over the HTTP bridge, signed as U with a NIP-98 proof over
                // this exact body.
                val body = """[{"kinds":[20001],"authors":["${M.pubkey.hex}"]}]""".toByteArray()
                return r.client.post("${r.httpUrl}/query") {
                    header("Authorization", nip98(U, "${r.httpUrl}/query", "POST", body))
                    setBody(body)
                }.bodyAsText()
            }
            val rows = Json.parseToJsonElement(query()).jsonArray.map { it.jsonObject }
            // The stored row is signed by the relay, not by M. It keeps M's content and names M in
            // a p tag.
            assertEquals(RELAY.pubkey.hex, rows.single()["pubkey"]!!.jsonPrimitive.content)
            assertEquals("online", rows.single().content)
            assertEquals(M.pubkey.hex, rows.single().tag("p"))
            assertEquals(true to "", m.pub(M, 20001, content = "offline"))
            delay(1_100) // a fresh NIP-98 proof (same second ⇒ same id ⇒ replay)
            // Once M reports offline, the same query returns an empty array.
            assertEquals("[]", query())
        }
    }
}
