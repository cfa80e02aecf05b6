/*
 * Holds a parsed workflow; it needs elevated authority whenever any step calls a webhook.
 */
package tools.relay.newlay.workflow

class WorkflowDef(
    val name: String,
    val description: String?,
    val trigger: TriggerDef,
    val steps: List<Step>,
    val enabled: Boolean,
) {
    fun requiresElevatedAuthority(): Boolean =
        steps.any { it.action is ActionDef.CallWebhook }
}
