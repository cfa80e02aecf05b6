/*
 * Tests workflows saved as kind 30620 events whose content is YAML, scoped to the private group
 * g1, and run by a posted message, a cron tick, a webhook or a manual kind 46020 request. group
 * creates g1 and adds M; save stores a workflow under a fresh d tag and reads the JSON after the
 * "response:" prefix of the OK message. Steps run asynchronously and publish relay-signed events,
 * so await polls until enough have appeared. runs reads a workflow's run history over HTTP with a
 * NIP-98 signed GET.
 */
package tools.relay.newlay.server.buzz

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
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
class WorkflowTest {
    /**
     * The "h" tag scoping an event to group g1; every group-bound event below carries it.
     */
    private val g = listOf("h", "g1")

    /** Private group g1 owned by O with M added; returns O's socket. */
    private suspend fun group(r: TestRelay): TestSocket {
        val o = r.authed(O)
        // The group must exist (kind 9007, marked private) before kind 9000 can add M to it.
        assertEquals(true to "", o.pub(O, 9007, listOf(g, listOf("private"))))
        assertEquals(true to "", o.pub(O, 9000, listOf(g, listOf("p", M.pubkey.hex))))
        return o
    }

    /** Saves workflow [yaml] as O; returns its id and the OK response JSON. */
    private suspend fun save(o: TestSocket, yaml: String): Pair<String, JsonObject> {
        // A random UUID as the d tag makes each save a new addressable workflow, not a replacement
        // of an earlier one.
        val w = UUID.randomUUID().toString()
        val (ok, msg) = o.pub(O, 30620, listOf(g, listOf("d", w)), yaml)
        assertTrue(msg, ok)
        // removePrefix leaves the text unchanged when the prefix is missing, and parsing that text
        // would then fail the test.
        return w to Json.parseToJsonElement(msg.removePrefix("response:")).jsonObject
    }

    /** Polls for the relay-signed events matching [filter] until [n] are there. */
    private suspend fun TestSocket.await(filter: String, n: Int = 1): List<JsonObject> {
        var rows = emptyList<JsonObject>()
        // Returns once n rows are there; after 50 tries 100 ms apart it returns what it has, so
        // the caller's size assertion reports the shortfall.
        repeat(50) { rows = req(filter).first; if (rows.size >= n) return rows; delay(100) }
        return rows
    }

    private suspend fun runs(r: TestRelay, key: RelayIdentity, w: String, query: String = ""): Pair<Int, String> {
        val url = "${r.httpUrl}/workflows/$w/runs$query"
        // The signed URL includes the query string and the body is empty, so the header must be
        // built for exactly this URL.
        val res = r.client.get(url) { header("Authorization", nip98(key, url, "GET", ByteArray(0))) }
        return res.status.value to res.bodyAsText()
    }

    @Test
    fun messageTriggerRunsItsStepsAndRunsAreReadable() = runBlocking {
        buzzRelay().use { r ->
            val o = group(r)
            // One step, add_reaction, fired by message_posted.
            val (w, saved) = save(o, "name: eyes\ntrigger: {on: message_posted}\nsteps:\n  - {id: r, action: add_reaction, emoji: \"👀\"}\n")
            assertEquals(w, saved["workflow_id"]!!.jsonPrimitive.content)
            // U is not in g1 and so cannot save a workflow there.
            assertEquals(
                false to "forbidden: not a member of this channel",
                r.authed(U).pub(U, 30620, listOf(g, listOf("d", UUID.randomUUID().toString())), "name: x\ntrigger: {on: webhook}\nsteps:\n  - {id: s, action: send_message, text: hi}\n"),
            )
            val m = r.authed(M)
            val msg = TestRelay.signed(M, 9, "hi", listOf(g))
            assertEquals(true to "", m.pub(msg))
            // The reaction is found by a kind 7 query on #e for the posted message and must be
            // signed by the relay key.
            val reaction = o.await("""{"kinds":[7],"#e":["${msg.id.hex}"]}""").single()
            assertEquals("👀", reaction.content)
            assertEquals(RELAY.pubkey.hex, reaction["pubkey"]!!.jsonPrimitive.content)
            delay(300) // the run record is closed right after its last step
            val (status, body) = runs(r, O, w, "?limit=5")
            assertEquals(200, status)
            val run = Json.parseToJsonElement(body).jsonObject["runs"]!!.jsonArray.single().jsonObject
            assertEquals(w, run["workflow_id"]!!.jsonPrimitive.content)
            assertEquals("completed", run["status"]!!.jsonPrimitive.content)
            // limit=0 gets a 400.
            assertEquals(400, runs(r, O, w, "?limit=0").first)
            // U gets 403 with "workflow is not accessible" for a workflow in a group it is not in.
            assertEquals(403 to "workflow is not accessible", runs(r, U, w).let { it.first to Json.parseToJsonElement(it.second).jsonObject["error"]!!.jsonPrimitive.content })
        }
    }

    @Test
    fun cronScheduleFiresOncePerMinute() = runBlocking {
        buzzRelay().use { r ->
            val o = group(r)
            // A cron of five stars matches every minute.
            save(o, "name: tick\ntrigger: {on: schedule, cron: \"* * * * *\"}\nsteps:\n  - {id: s, action: send_message, text: tick}\n")
            val now = System.currentTimeMillis() / 1000
            // Ticks are driven directly instead of waiting on the wall clock; the second, one
            // second later, must not fire the workflow again.
            r.node.workflowSchedulerTickNow(now)
            r.node.workflowSchedulerTickNow(now + 1)
            assertEquals(1, o.await("""{"kinds":[9],"#h":["g1"],"authors":["${RELAY.pubkey.hex}"]}""").size)
            // await returns at the first match, so after a pause a plain req confirms no second
            // message arrived late.
            delay(300)
            assertEquals(1, o.req("""{"kinds":[9],"#h":["g1"],"authors":["${RELAY.pubkey.hex}"]}""").first.size)
        }
    }

    @Test
    fun webhookManualRunAndApprovals() = runBlocking {
        buzzRelay().use { r ->
            val o = group(r)
            // The run first waits on an approval from anyone, then posts a message templated on
            // trigger.ref from the webhook body.
            val (w, saved) = save(
                o,
                "name: ship\ntrigger: {on: webhook}\nsteps:\n" +
                    "  - {id: a, action: request_approval, from: any, message: \"ship it?\"}\n" +
                    "  - {id: s, action: send_message, text: \"shipped {{trigger.ref}}\"}\n",
            )
            // The webhook secret comes back only in the save response.
            val secret = saved["webhook_secret"]!!.jsonPrimitive.content
            suspend fun hook(id: String, key: String) = r.client.post("${r.httpUrl}/hooks/$id") {
                header("x-webhook-secret", key)
                setBody("""{"ref":"v1"}""".toByteArray())
            }.let { it.status.value to Json.parseToJsonElement(it.bodyAsText()).jsonObject }
            // A wrong secret gets 401; a valid secret on an unknown workflow id gets 404.
            assertEquals(401 to "authentication failed", hook(w, "wrong").let { it.first to it.second["error"]!!.jsonPrimitive.content })
            assertEquals(404, hook(UUID.randomUUID().toString(), secret).first)
            // A good call is accepted with 202 and a pending status, since the run waits on its
            // approval step.
            val (status, fired) = hook(w, secret)
            assertEquals(202, status)
            assertEquals("pending", fired["status"]!!.jsonPrimitive.content)
            // the run pauses on its approval step: a relay-signed 46010 names the approval
            val request = o.await("""{"kinds":[46010],"#h":["g1"]}""").single()
            assertEquals("ship it?", request.content)
            val approval = request.tag("d")!!
            // Kind 46031 on an unknown approval id is refused as not found.
            assertEquals(false to "invalid: approval not found", o.pub(O, 46031, listOf(listOf("d", "ab"))))
            // M may grant because the step allows any approver; the response carries the run_id
            // the webhook returned.
            assertEquals(
                true to "response:{\"status\":\"granted\",\"run_id\":\"${fired["run_id"]!!.jsonPrimitive.content}\"}",
                r.authed(M).pub(M, 46030, listOf(listOf("d", approval))),
            )
            // Once granted, the same approval cannot be acted on again.
            assertEquals(false to "invalid: approval already granted", o.pub(O, 46031, listOf(listOf("d", approval))))
            // The resumed run fills the template from the webhook body, giving "shipped v1".
            assertEquals("shipped v1", o.await("""{"kinds":[9],"#h":["g1"],"authors":["${RELAY.pubkey.hex}"]}""").single().content)
            // a manual run by the owner; anyone else is refused
            assertEquals(false to "forbidden: not authorized to trigger this workflow", r.authed(M).pub(M, 46020, listOf(listOf("d", w))))
            val (ok, manual) = o.pub(O, 46020, listOf(listOf("d", w)))
            assertTrue(manual, ok && manual.startsWith("response:{\"run_id\":"))
            // The manual run stops at the approval step again, so a second 46010 appears.
            assertEquals(2, o.await("""{"kinds":[46010],"#h":["g1"]}""", 2).size)
        }
    }
}
