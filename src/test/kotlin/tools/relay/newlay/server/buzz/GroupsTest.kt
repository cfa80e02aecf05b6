/*
 * Drives group handling over authenticated WebSockets with the pub and req helpers. pub yields
 * (accepted, message), and req yields (events before EOSE, CLOSED reason or null). The checks
 * compare those pairs with exact relay strings. The tests create, join, moderate and delete
 * groups, and confirm that the relay-signed state kinds 39000–39003 follow each change. They also
 * cover state that is rebuilt after a restart on the same data dir, invite codes and the
 * relay-only membership notices of kind 44100, and channels archived by the reaper once their ttl
 * runs out. A DM channel is opened by kind 41010 and refuses moderation.
 */
package tools.relay.newlay.server.buzz

import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter

// Robolectric: ktor's logger loads android.os.Build when the Android classes are on the classpath.
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    /**
     * Builds an h tag naming group g.
     */
    private fun h(g: String) = listOf("h", g)
    /**
     * Builds a p tag for k's key; any extra values, such as a role, follow it.
     */
    private fun p(k: tools.relay.newlay.crypto.RelayIdentity, vararg rest: String) = listOf("p", k.pubkey.hex, *rest)

    @Test
    fun groupLifecycleAndStateEvents() = runBlocking {
        // Adds allow_unmanaged = false under the [nip29] table, so posting to an unknown group is
        // refused, as shown near the end.
        buzzRelay(nip29 = "allow_unmanaged = false").use { r ->
            val o = r.authed(O)
            val u = r.authed(U)
            assertEquals(true to "", o.pub(O, 9007, listOf(h("g1"), listOf("name", "General"), listOf("private"))))
            assertEquals(false to "duplicate: group g1 already exists", o.pub(O, 9007, listOf(h("g1"))))
            // The four relay-signed state kinds for g1, addressed by their d tag.
            val state = o.req("""{"kinds":[39000,39001,39002,39003],"#d":["g1"]}""").first
            assertEquals(setOf(39000, 39001, 39002, 39003), state.map { it.kind }.toSet())
            assertTrue(state.all { it["pubkey"]!!.jsonPrimitive.content == RELAY.pubkey.hex })
            assertEquals("General", state.first { it.kind == 39000 }.tag("name"))
            assertTrue(listOf("p", O.pubkey.hex, "admin") in state.first { it.kind == 39001 }.tags)
            // join / rejoin / leave
            assertEquals(true to "", u.pub(U, 9021, listOf(h("g1"))))
            // Rejoining is still accepted, but the message marks it as a duplicate.
            assertEquals(true to "duplicate: you are already a member of this group", u.pub(U, 9021, listOf(h("g1"))))
            // Reads the single 39002 event and gathers its p values. single() fails if the relay
            // keeps more than one member list for g1.
            suspend fun members() = o.req("""{"kinds":[39002],"#d":["g1"]}""").first.single().tags.filter { it[0] == "p" }.map { it[1] }
            assertTrue(U.pubkey.hex in members())
            assertEquals(true to "", u.pub(U, 9022, listOf(h("g1"))))
            assertFalse(U.pubkey.hex in members())
            // moderation: add / remove user, edit metadata (restating every flag); a plain member may not
            assertEquals(false to "restricted: you are not authorized to moderate group g1", u.pub(U, 9000, listOf(h("g1"), p(U2))))
            assertEquals(true to "", o.pub(O, 9000, listOf(h("g1"), p(U2))))
            assertTrue(U2.pubkey.hex in members())
            assertEquals(true to "", o.pub(O, 9001, listOf(h("g1"), p(U2))))
            assertFalse(U2.pubkey.hex in members())
            assertEquals(true to "", o.pub(O, 9002, listOf(h("g1"), listOf("name", "Renamed"), listOf("private"))))
            assertEquals("Renamed", o.req("""{"kinds":[39000],"#d":["g1"]}""").first.single().tag("name"))
            // private group: a non-member's read is refused, a member reads
            assertEquals(
                "restricted: you are not a member of private group g1",
                u.req("""{"kinds":[9],"#h":["g1"]}""").second,
            )
            // A null CLOSED reason means the owner's REQ reached EOSE.
            assertEquals(null, o.req("""{"kinds":[9],"#h":["g1"]}""").second)
            assertEquals(false to "invalid: group nosuch does not exist on this relay", u.pub(U, 9, listOf(h("nosuch")), "hi"))
            // delete: the relay-signed state goes too
            assertEquals(true to "", o.pub(O, 9008, listOf(h("g1"))))
            // After the 9008 delete, g1's metadata query returns nothing.
            assertEquals(emptyList<Any>(), o.req("""{"kinds":[39000],"#d":["g1"]}""").first)
        }
    }

    @Test
    fun groupStateIsRegeneratedAtBoot() = runBlocking {
        val r = buzzRelay()
        try {
            assertEquals(true to "", r.authed(O).pub(O, 9007, listOf(h("g1"))))
            // Waits past a full second, so any state written at boot has a created_at of at least
            // boot, while the original state is older.
            delay(1_100)
            val boot = System.currentTimeMillis() / 1000
            val node = restartNode(r)
            try {
                var state = emptyList<Event>()
                // Polls up to 50 × 100 ms, about 5 s, for all four kinds to be re-signed after the
                // restart.
                for (i in 0 until 50) {
                    state = node.query.query(listOf(Filter(kinds = listOf(39000, 39001, 39002, 39003), tags = mapOf('d' to listOf("g1")))))
                    if (state.size == 4 && state.all { it.createdAt >= boot }) break
                    delay(100)
                }
                assertEquals(4, state.count { it.createdAt >= boot })
            } finally {
                node.stop()
            }
        } finally {
            r.client.close()
            // Cleans up what use would otherwise handle, since r's node was already stopped by
            // restartNode.
            r.dataDir.deleteRecursively()
        }
    }

    @Test
    fun closedGroupInvitesAndMembershipNotices() = runBlocking {
        buzzRelay().use { r ->
            val o = r.authed(O)
            // g2 is closed. The 9009 event creates invite code abc with uses set to 1.
            assertEquals(true to "", o.pub(O, 9007, listOf(h("g2"), listOf("closed"))))
            assertEquals(true to "", o.pub(O, 9009, listOf(h("g2"), listOf("code", "abc"), listOf("uses", "1"))))
            val u = r.authed(U)
            assertEquals(true to "", u.pub(U, 9021, listOf(h("g2"), listOf("code", "abc"))))
            // The same code a second time gives U2 a pending join request, not an immediate
            // membership.
            assertEquals(
                true to "request received; a moderator must approve your join",
                r.authed(U2).pub(U2, 9021, listOf(h("g2"), listOf("code", "abc"))),
            )
            // 44100 member_added for U, readable with #p = U only
            val notice = u.req("""{"kinds":[44100],"#p":["${U.pubkey.hex}"]}""").first.single()
            assertEquals("g2", notice.tag("h"))
            assertEquals("member_added", Json.parseToJsonElement(notice.content).jsonObject["type"]!!.jsonPrimitive.content)
            // A 44100 read without #p equal to the reader's own key is refused.
            assertEquals("restricted: p-gated events require #p matching your pubkey", u.req("""{"kinds":[44100]}""").second)
            assertEquals(false to "invalid: membership notifications are relay-signed only", u.pub(U, 44100, listOf(p(U))))
            // a quote in the group id stays inside the notice's channel_id
            assertEquals(true to "", o.pub(O, 9007, listOf(h("g\"3"))))
            assertEquals(true to "", u.pub(U, 9021, listOf(h("g\"3"))))
            val quoted = u.req("""{"kinds":[44100],"#p":["${U.pubkey.hex}"],"#h":["g\"3"]}""").first.single()
            assertEquals("g\"3", Json.parseToJsonElement(quoted.content).jsonObject["channel_id"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun ephemeralChannelIsReaped() = runBlocking {
        buzzRelay().use { r ->
            val o = r.authed(O)
            val g = UUID.randomUUID().toString()
            // ttl 1 with reaper_interval_secs = 1 from buzzToml lets the channel expire within
            // seconds.
            assertEquals(true to "", o.pub(O, 9007, listOf(h(g), listOf("private"), listOf("ttl", "1"))))
            var meta = o.req("""{"kinds":[39000],"#d":["$g"]}""").first.single()
            // Polls up to 50 × 200 ms, about 10 s, for the reaper to mark the metadata archived.
            for (i in 0 until 50) {
                if (meta.tag("archived") == "true") break
                delay(200)
                meta = o.req("""{"kinds":[39000],"#d":["$g"]}""").first.single()
            }
            assertEquals("true", meta.tag("archived"))
            // Archiving also leaves exactly one kind 40099 event tagged with the channel.
            assertEquals(1, o.req("""{"kinds":[40099],"#h":["$g"]}""").first.size)
            assertEquals(false to "invalid: channel is archived", o.pub(O, 9, listOf(h(g)), "late"))
        }
    }

    @Test
    fun directMessageChannels() = runBlocking {
        buzzRelay().use { r ->
            val u = r.authed(U)
            // Opening a DM with M returns its details in the OK message, as "response:" followed
            // by JSON; ok is checked with msg as the failure text.
            val (ok, msg) = u.pub(U, 41010, listOf(p(M)))
            assertTrue(msg, ok)
            val opened = Json.parseToJsonElement(msg.removePrefix("response:")).jsonObject
            val dm = opened["channel_id"]!!.jsonPrimitive.content
            assertEquals("true", opened["created"]!!.jsonPrimitive.content)
            // Opening the same pair again returns the same channel_id with created false.
            assertEquals("response:{\"channel_id\":\"$dm\",\"created\":false}", u.pub(U, 41010, listOf(p(M))).second)
            val meta = u.req("""{"kinds":[39000],"#d":["$dm"]}""").first.single()
            assertTrue(listOf("t", "dm") in meta.tags)
            assertEquals(1, u.req("""{"kinds":[44100],"#p":["${U.pubkey.hex}"],"#h":["$dm"]}""").first.size)
            // Kind 41012 on the DM is accepted with "{}". A kind 30622 event for U then names the
            // DM in its h tag.
            assertEquals(true to "{}", u.pub(U, 41012, listOf(h(dm))))
            assertEquals(dm, u.req("""{"kinds":[30622],"#p":["${U.pubkey.hex}"]}""").first.single().tag("h"))
            assertEquals(
                false to "invalid: DM channels do not accept group moderation",
                r.authed(O).pub(O, 9000, listOf(h(dm), p(U2))),
            )
        }
    }
}
