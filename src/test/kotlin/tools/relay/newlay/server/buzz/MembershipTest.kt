/*
 * Drives a live test relay from buzzRelay through authenticated sockets and through HTTP requests
 * carrying NIP-98 Authorization headers, covering invites, joining and leaving, admin commands,
 * moderation, archiving, managed agents and read/write gates. Each test opens its own relay inside
 * use, so the relay is closed even when an assertion fails. Outcomes are checked against the exact
 * OK and CLOSED texts, so the wording of those messages is part of what the tests hold fixed. The
 * member list is read from the newest kind 13534 event, and eventually polls for any change the
 * relay applies asynchronously.
 */
package tools.relay.newlay.server.buzz

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.server.TestRelay
import tools.relay.newlay.server.TestRelay.Companion.nip98
import tools.relay.newlay.server.TestSocket

// Robolectric: ktor's logger loads android.os.Build when the Android classes are on the classpath.
@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    /**
     * Builds a two-element "p" tag from a key's hex pubkey, the form the admin and moderation
     * kinds below use to name their target.
     */
    private fun p(k: RelayIdentity) = listOf("p", k.pubkey.hex)

    /** Polls [block] until it is true (up to ~5 s). */
    private suspend fun eventually(block: suspend () -> Boolean): Boolean {
        // Tries up to 50 times with 100 ms between tries, then makes one last check and returns
        // its result, so a condition that turns true right at the deadline still passes.
        repeat(50) { if (block()) return true; delay(100) }
        return block()
    }

    /**
     * Several 13534 events can come back as the list is republished, so the one with the largest
     * created_at is used; the result is the second element of each "member" tag, or an empty list
     * when no event exists.
     */
    private suspend fun TestSocket.memberList(): List<String> =
        req("""{"kinds":[13534]}""").first.maxByOrNull { it["created_at"]!!.jsonPrimitive.content.toLong() }
            ?.tags.orEmpty().filter { it[0] == "member" }.map { it[1] }

    @Test
    fun nip43InviteJoinAndLeave() = runBlocking {
        // The member list published at boot is awaited first, because it may not exist yet when
        // the socket connects.
        buzzRelay().use { r ->
            val o = r.authed(O)
            // the member list is published at boot: config members and the owner
            assertTrue(eventually { o.memberList().containsAll(listOf(O.pubkey.hex, M.pubkey.hex)) })
            // A raw REQ is sent instead of req so that next can take the first EVENT frame, whose
            // index 2 holds the event object.
            o.send("""["REQ","inv",{"kinds":[28935]}]""")
            val invite = o.next("EVENT")[2].jsonObject
            // The invite must be signed by the relay's own key, not by the requester's.
            assertEquals(RELAY.pubkey.hex, invite["pubkey"]!!.jsonPrimitive.content)
            // The claim tag's value is the code that the joins below present.
            val code = invite.tag("claim")!!
            // For U the refusal arrives as the second element of req's result, the subscription's
            // closing message.
            assertEquals(
                "restricted: only the relay identity or a relay admin may request invite codes; AUTH first",
                r.authed(U).req("""{"kinds":[28935]}""").second,
            )
            val x = r.authed(X)
            assertEquals(false, x.readsAsMember())
            // Leaving out the "-" tag gets the claim refused, so the code is still unused for the
            // next attempt.
            assertEquals(
                false to "restricted: NIP-43 requests must carry a NIP-70 \"-\" tag",
                x.pub(X, 28934, listOf(listOf("claim", code))),
            )
            // The welcome text embeds the relay URL, and membership takes effect for reads at
            // once.
            assertEquals(true to "info: welcome to ${r.url}", x.pub(X, 28934, listOf(listOf("-"), listOf("claim", code))))
            assertEquals(true, x.readsAsMember())
            // A successful join leaves exactly one kind 8000 event tagged with X, and X is added
            // to the member list.
            assertEquals(1, o.req("""{"kinds":[8000],"#p":["${X.pubkey.hex}"]}""").first.size)
            assertTrue(X.pubkey.hex in o.memberList())
            // Presenting the code again after joining is accepted (true), but the message reports
            // a duplicate instead of a second welcome.
            assertEquals(
                true to "duplicate: you are already a member of this relay.",
                x.pub(X, 28934, listOf(listOf("-"), listOf("claim", code))),
            )
            // Leaving needs only the "-" tag (kind 28936), and read access drops immediately.
            assertEquals(true to "info: you have left ${r.url}", x.pub(X, 28936, listOf(listOf("-"))))
            assertEquals(false, x.readsAsMember())
            // Kind 8000 is refused from a client, so membership records can come only from the
            // relay identity.
            assertEquals(
                false to "restricted: kind 8000 may only be published by the relay identity",
                r.authed(U).pub(U, 8000, listOf(p(U))),
            )
        }
    }

    @Test
    fun inviteApi() = runBlocking {
        buzzRelay().use { r ->
            suspend fun post(key: RelayIdentity, path: String, body: String): Pair<Int, JsonObject> {
                val res = r.client.post(r.httpUrl + path) {
                    header("Authorization", nip98(key, r.httpUrl + path, "POST", body.toByteArray()))
                    setBody(body.toByteArray())
                }
                return res.status.value to Json.parseToJsonElement(res.bodyAsText()).jsonObject
            }
            // The owner mints a code good for two uses and an hour of life.
            val (status, minted) = post(O, "/api/invites", """{"ttl_secs":3600,"max_uses":2}""")
            assertEquals(200, status)
            val code = minted["code"]!!.jsonPrimitive.content
            // The returned URL is expected to end in the loopback host, the relay port and
            // /invite/ followed by the code.
            assertTrue(minted["url"]!!.jsonPrimitive.content.endsWith("127.0.0.1:${r.port}/invite/$code"))
            assertEquals(403 to "only relay owners and admins can create invites", post(U, "/api/invites", "{}").let { it.first to it.second["error"]!!.jsonPrimitive.content })
            // Claiming over HTTP reports "joined" and names O's pubkey as community_id.
            val joined = post(X, "/api/invites/claim", """{"code":"$code"}""").second
            assertEquals("joined", joined["status"]!!.jsonPrimitive.content)
            assertEquals(O.pubkey.hex, joined["community_id"]!!.jsonPrimitive.content)
            // The second claim uses different JSON spacing to show the body is parsed and not
            // matched as text; it reports already_member.
            assertEquals("already_member", post(X, "/api/invites/claim", """{"code": "$code"}""").second["status"]!!.jsonPrimitive.content)
            assertEquals(true, r.authed(X).readsAsMember())
            // An unknown code gets 403 with invite_invalid, even from a key not used elsewhere in
            // this test.
            assertEquals(403 to "invite_invalid", post(TestRelay.key(15), "/api/invites/claim", """{"code":"nope"}""").let { it.first to it.second["error"]!!.jsonPrimitive.content })
            // The invite page is fetched without any Authorization header and must show the code.
            assertTrue(r.client.get("${r.httpUrl}/invite/$code").bodyAsText().contains(code))
        }
    }

    @Test
    fun relayAdminCommands() = runBlocking {
        buzzRelay().use { r ->
            val o = r.authed(O)
            // Kind 9030 with a role tag adds X; success comes with an empty OK message.
            assertEquals(true to "", o.pub(O, 9030, listOf(p(X), listOf("role", "member"))))
            assertEquals(true, r.authed(X).readsAsMember())
            // The admin add leaves the same kind 8000 record and member-list entry that an invite
            // join does.
            assertEquals(1, o.req("""{"kinds":[8000],"#p":["${X.pubkey.hex}"]}""").first.size)
            assertTrue(X.pubkey.hex in o.memberList())
            assertEquals(false to "restricted: actor not authorized: must be admin or owner", r.authed(U).pub(U, 9030, listOf(p(U2))))
            // An admin command dated an hour back is refused on its timestamp alone, before any
            // other check can accept it.
            assertEquals(
                false to "invalid: event timestamp out of range",
                o.pub(O, 9030, listOf(p(U2)), createdAt = System.currentTimeMillis() / 1000 - 3600),
            )
            // Kind 9032 changes X's role, and the newest member list then carries a three-element
            // tag ending in "admin".
            assertEquals(true to "", o.pub(O, 9032, listOf(p(X), listOf("role", "admin"))))
            // maxBy throws if no list event came back, which fails the test as well.
            assertTrue(listOf("member", X.pubkey.hex, "admin") in o.req("""{"kinds":[13534]}""").first
                .maxBy { it["created_at"]!!.jsonPrimitive.content.toLong() }.tags)
            // Kind 9031 removes X and leaves a kind 8001 event tagged with X.
            assertEquals(true to "", o.pub(O, 9031, listOf(p(X))))
            assertEquals(1, o.req("""{"kinds":[8001],"#p":["${X.pubkey.hex}"]}""").first.size)
            // an ACL change through NIP-86 re-syncs the member list
            val y = TestRelay.key(16)
            // NIP-86 JSON-RPC call that assigns a fresh key the "allowed" tier; the reply must be
            // exactly {"result":true}.
            val rpc = """{"method":"assigntier","params":["${y.pubkey.hex}","allowed"]}""".toByteArray()
            assertEquals("""{"result":true}""", r.client.post(r.httpUrl + "/") {
                header("Content-Type", "application/nostr+json+rpc")
                // The signed URL is r.httpUrl while the request goes to r.httpUrl plus "/", and
                // the relay is expected to accept that pairing.
                header("Authorization", nip98(O, r.httpUrl, "POST", rpc))
                setBody(rpc)
            }.bodyAsText())
            // The re-sync after the ACL change is not immediate, hence eventually.
            assertTrue(eventually { y.pubkey.hex in o.memberList() })
            // Kind 9033 with an icon tag must show up in the NIP-11 document served for an Accept
            // of application/nostr+json.
            assertEquals(true to "", o.pub(O, 9033, listOf(listOf("icon", "https://x.example/i.png"))))
            val nip11 = r.client.get(r.httpUrl) { header("Accept", "application/nostr+json") }.bodyAsText()
            assertEquals("https://x.example/i.png", Json.parseToJsonElement(nip11).jsonObject["icon"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun moderationBanAndTimeoutAreEnforced() = runBlocking {
        buzzRelay().use { r ->
            val o = r.authed(O)
            val u = r.authed(U)
            // A timeout end ten minutes ahead, in seconds, which the refusal text below must echo
            // unchanged.
            val until = System.currentTimeMillis() / 1000 + 600
            assertEquals(false to "restricted: actor not authorized: must be admin or owner", u.pub(U, 9042, listOf(p(U2), listOf("expiration", "$until"))))
            // Kind 9042 with an expiration tag times U out; kind 9043 below lifts it, after which
            // U can publish again.
            assertEquals(true to "", o.pub(O, 9042, listOf(p(U), listOf("expiration", "$until"))))
            assertEquals(false to "restricted: you are timed out until $until", u.pub(U, 1, content = "muted"))
            assertEquals(true to "", o.pub(O, 9043, listOf(p(U))))
            assertEquals(true to "", u.pub(U, 1, content = "back"))
            // The report is built and signed outside any socket and then published as-is from U2's
            // connection.
            val report = TestRelay.signed(U2, 1984, tags = listOf(p(U)))
            assertEquals(true to "", r.authed(U2).pub(report))
            // A report resolution with action delete is refused unless its status is resolved.
            assertEquals(
                false to "invalid: action delete requires status resolved",
                o.pub(O, 9044, listOf(listOf("report", report.id.hex), listOf("status", "dismissed"), listOf("action", "delete"))),
            )
            assertEquals(true to "", o.pub(O, 9044, listOf(listOf("report", report.id.hex), listOf("status", "resolved"), listOf("action", "delete"))))
            // Targeting O is refused as moderating the relay owner.
            assertEquals(false to "restricted: cannot moderate the relay owner", o.pub(O, 9040, listOf(p(O))))
            // A kind 9040 ban closes U's open socket, and any new connection from U gets a message
            // beginning with "blocked:".
            assertEquals(true to "", o.pub(O, 9040, listOf(p(U), listOf("reason", "spam"))))
            assertTrue(u.awaitClosed())
            val (ok, msg) = r.authed(U).pub(U, 1, content = "banned")
            assertEquals(false, ok)
            // msg is passed as the assertion message so a failure shows the relay's actual text.
            assertTrue(msg, msg.startsWith("blocked:"))
        }
    }

    @Test
    fun archiveFeedbackAndManagedAgents() = runBlocking {
        buzzRelay().use { r ->
            val o = r.authed(O)
            val u = r.authed(U)
            // identity archive 9035 → relay-signed 8002 + 13535; readable 9035 only by moderators
            assertEquals(
                false to "restricted: not authorized to archive this identity",
                u.pub(U, 9035, listOf(listOf("-"), p(M))),
            )
            // A self-archive of U carrying a reason and a replaced-by key is accepted, while
            // archiving M from U's socket above is refused.
            assertEquals(true to "", u.pub(U, 9035, listOf(listOf("-"), p(U), listOf("reason", "moving"), listOf("replaced-by", U2.pubkey.hex))))
            // single() also checks that exactly one kind 8002 event for U was produced; it carries
            // a consent tag of "self" and the replaced-by key.
            val delta = o.req("""{"kinds":[8002],"#p":["${U.pubkey.hex}"]}""").first.single()
            assertTrue(listOf("consent", "self", U.pubkey.hex) in delta.tags)
            assertEquals(U2.pubkey.hex, delta.tag("replaced-by"))
            assertTrue(listOf("p", U.pubkey.hex) in o.req("""{"kinds":[13535]}""").first.single().tags)
            // Stored 9035 requests are returned to O but filtered out for M.
            assertEquals(1, o.req("""{"kinds":[9035]}""").first.size)
            assertEquals(0, r.authed(M).req("""{"kinds":[9035]}""").first.size)
            // Kind 9036 for U leads to a kind 8003 event tagged with U.
            assertEquals(true to "", u.pub(U, 9036, listOf(listOf("-"), p(U))))
            assertEquals(1, o.req("""{"kinds":[8003],"#p":["${U.pubkey.hex}"]}""").first.size)
            // product feedback is kept out of the event store
            assertEquals(true to "feedback received", u.pub(U, 42000, content = "great app"))
            assertEquals(0, o.req("""{"kinds":[42000]}""").first.size)
            // managed agents: a member's 30177 grants the agent, its deletion revokes it
            val x = r.authed(X)
            // X is not a member, so its 30177 is refused.
            assertEquals(false to "restricted: only relay members may publish managed-agent records", x.pub(X, 30177, listOf(listOf("d", U2.pubkey.hex))))
            val m = r.authed(M)
            // M's 30177 with d set to X's pubkey grants X member reads, which appear
            // asynchronously.
            assertEquals(true to "", m.pub(M, 30177, listOf(listOf("d", X.pubkey.hex))))
            assertTrue(eventually { x.readsAsMember() })
            // A kind 5 deletion addressing 30177:M:X by its "a" coordinate revokes the grant.
            assertEquals(true to "", m.pub(M, 5, listOf(listOf("a", "30177:${M.pubkey.hex}:${X.pubkey.hex}"))))
            assertTrue(eventually { !x.readsAsMember() })
        }
    }

    @Test
    fun readAndWriteGates() = runBlocking {
        buzzRelay().use { r ->
            val x = r.authed(X)
            // A non-member's plain 39002 query is closed with a refusal.
            assertEquals("restricted: not a relay member", x.req("""{"kinds":[39002]}""").second)
            assertEquals(false to "restricted: not a relay member", x.pub(X, 9, listOf(listOf("h", "g1")), "hi"))
            // The same kind narrowed by #p to X's own key passes; a null second element means no
            // closing message.
            assertEquals(null, x.req("""{"kinds":[39002],"#p":["${X.pubkey.hex}"]}""").second)
            val u = r.authed(U)
            assertEquals(
                false to "restricted: kind 39005 may only be published by the relay identity",
                u.pub(U, 39005, listOf(listOf("h", "g1"))),
            )
            // A 1984 report is accepted; the query shows it to O but returns nothing to M.
            assertEquals(true to "", u.pub(U, 1984, listOf(p(U2))))
            assertEquals(0, r.authed(M).req("""{"kinds":[1984]}""").first.size)
            assertEquals(1, r.authed(O).req("""{"kinds":[1984]}""").first.size)
            // A 30300 event is returned to its author U but not to M.
            assertEquals(true to "", u.pub(U, 30300, listOf(listOf("d", "x"))))
            assertEquals(0, r.authed(M).req("""{"kinds":[30300]}""").first.size)
            assertEquals(1, u.req("""{"kinds":[30300]}""").first.size)
        }
    }
}
