/*
 * Tests parsing of workflow definitions, cron scheduling, condition evaluation and step
 * templating. Each YAML test builds a one-step definition with yaml(), then parses it through
 * WorkflowDefs.parseYaml. Rejected input is checked by the exact WorkflowException message that
 * refused() returns. Cron checks compare FireInstants.cronFireInstant and Cron.nextAfter against
 * epoch seconds offset from jan1. Conditions and templates are evaluated against one
 * TriggerContext and a map of prior step outputs.
 */
package tools.relay.newlay.workflow

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class WorkflowDefsTest {
    /**
     * The trigger is spliced in as a YAML flow mapping and the text inside double quotes, so text
     * containing a double quote would end the string early.
     */
    private fun yaml(trigger: String, text: String = "hi") =
        "name: t\ntrigger: $trigger\nsteps:\n  - {id: s1, action: send_message, text: \"$text\"}\n"

    /**
     * fail throws AssertionError, which the WorkflowException catch does not take, so a definition
     * that parses fails the test; the trailing "" only gives the try branch a String type.
     */
    private fun refused(yaml: String): String =
        try { WorkflowDefs.parseYaml(yaml); fail("accepted"); "" } catch (e: WorkflowException) { e.message!! }

    // 2024-01-01T00:00:00Z, a Monday.
    private val jan1 = 1_704_067_200L

    @Test
    fun cronScheduleParsesAndFiresAtItsMinute() {
        // The double space between fields shows that fields are separated by runs of whitespace.
        val def = WorkflowDefs.parseYaml(yaml("{on: schedule, cron: \"30  2 * * 1-5\"}"))
        val cron = (def.trigger as TriggerDef.Schedule).cron!!
        // 2 * 3600 + 30 * 60 = 9000 s after midnight, which is 02:30 on the Monday.
        val fire = jan1 + 2 * 3600 + 30 * 60
        // The scheduler ticks every 60 s with a 60 s window: the minute is found once.
        assertEquals(fire, FireInstants.cronFireInstant(cron, fire + 59, 60))
        // One second before the minute, the 60 s window holds no fire instant.
        assertNull(FireInstants.cronFireInstant(cron, fire - 1, 60))
        // A full 60 s after the minute, the window no longer reaches it, so the same minute is not
        // reported twice.
        assertNull(FireInstants.cronFireInstant(cron, fire + 60, 60))
        // Saturday 2024-01-06 is outside 1-5.
        assertNull(FireInstants.cronFireInstant(cron, fire + 5 * 86_400, 60))
    }

    @Test
    fun cronDayOfMonthOrDayOfWeekAndSteps() {
        // Both day fields restricted: the 13th or any Friday.
        val c = "0 0 13 * 5"
        // The 5th is not the 13th but is a Friday; with both day fields restricted, either one
        // matching is enough.
        assertEquals(jan1 + 4 * 86_400, FireInstants.cronFireInstant(c, jan1 + 4 * 86_400, 60)) // Fri 5th
        assertEquals(jan1 + 12 * 86_400, FireInstants.cronFireInstant(c, jan1 + 12 * 86_400, 60)) // Sat 13th
        // The Sunday the 14th matches neither day field.
        assertNull(FireInstants.cronFireInstant(c, jan1 + 13 * 86_400, 60)) // Sun 14th
        // Day-of-month with `*` day-of-week: both must match; Feb 29 is next reached in 2028.
        assertEquals(1_835_395_200L, Cron.parse("0 0 29 2 *")!!.nextAfter(1_709_251_200L)) // after 2024-03-01
        val sunday = jan1 + 6 * 86_400
        assertEquals(sunday + 45 * 60, Cron.parse("*/15 0 * * 7")!!.nextAfter(sunday + 30 * 60))
    }

    @Test
    fun badScheduleIsRefusedWithItsMessage() {
        assertEquals(
            "invalid definition: invalid cron expression '61 * * * *'",
            refused(yaml("{on: schedule, cron: \"61 * * * *\"}")),
        )
        assertEquals(
            "invalid definition: interval must be at least 60s (cron loop ticks every 60 seconds)",
            refused(yaml("{on: schedule, interval: 30s}")),
        )
    }

    @Test
    fun conditionAndTemplateOnTriggerContext() {
        // Webhook fields become trigger_<name> variables, so "ref" is read as trigger_ref.
        val ctx = TriggerContext(text = "hi", author = "abcdef", webhookFields = mapOf("ref" to "main"))
        assertTrue(Condition.evaluate("trigger_text == \"hi\" && str_len(trigger_author) > 3", ctx, emptyMap()))
        assertFalse(Condition.evaluate("trigger_ref != \"main\"", ctx, emptyMap()))
        // Integers past 2^53 compare exactly.
        assertFalse(Condition.evaluate("9007199254740993 == 9007199254740992 || 9007199254740993 <= 9007199254740992", ctx, emptyMap()))
        try {
            // An unknown identifier raises a WorkflowException instead of evaluating to false.
            Condition.evaluate("nope == 1", ctx, emptyMap()); fail("accepted")
        } catch (e: WorkflowException) {
            assertTrue(e.message!!, e.message!!.startsWith("condition evaluation error:"))
        }

        val step = WorkflowDefs.parseYaml(
            yaml("{on: webhook}", "Hi {{ trigger.author | truncate(3) }} on {{trigger.ref}}: {{steps.s0.output.n}} {{x}}"),
        ).steps[0]
        // steps.s0.output.n reads the field n from the JSON output stored under step id s0.
        val outputs = mapOf("s0" to buildJsonObject { put("n", 2) })
        val action = Executor.resolveStepTemplates(step, ctx, outputs) as ActionDef.SendMessage
        // truncate(3) cuts "abcdef" to "abc", and the unknown {{x}} is left as written.
        assertEquals("Hi abc on main: 2 {{x}}", action.text)
    }
}
