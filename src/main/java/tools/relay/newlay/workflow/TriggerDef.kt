/*
 * The trigger kinds a workflow can declare; each subclass carries only that kind's optional
 * settings.
 */
package tools.relay.newlay.workflow

/** Workflow trigger. */
sealed class TriggerDef {
    class MessagePosted(val filter: String?) : TriggerDef()
    class ReactionAdded(val emoji: String?) : TriggerDef()
    class DiffPosted(val filter: String?) : TriggerDef()
    class Schedule(val cron: String?, val interval: String?) : TriggerDef()
    data object Webhook : TriggerDef()
}
