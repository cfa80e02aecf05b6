/*
 * Holds the fixed set of workflow actions as a sealed class, so a when over ActionDef can cover
 * every case without an else; each subclass only stores its action's raw parameters.
 */
package tools.relay.newlay.workflow

/**
 * Workflow action definitions.
 */
sealed class ActionDef {
    class SendMessage(val text: String, val channel: String?) : ActionDef()

    class SendDm(val to: String, val text: String) : ActionDef()

    class RequestApproval(
        val from: String,
        val message: String,
        val timeout: String?,
    ) : ActionDef()

    /**
     * The duration stays an unparsed string; nothing here checks its format.
     */
    class Delay(val duration: String) : ActionDef()

    class CallWebhook(
        val url: String,
        val method: String?,
        val headers: Map<String, String>?,
        val body: String?,
    ) : ActionDef()

    class SetChannelTopic(val topic: String) : ActionDef()

    class AddReaction(val emoji: String) : ActionDef()
}
