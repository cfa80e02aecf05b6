package tools.relay.newlay.server

/** Options for the inbound webhook route. */
class HookOptions(
    /** The webhook engine, or null when webhook-fired runs are disabled.
     *  Null → every `POST /hooks/<id>` is 404. */
    val engine: WorkflowWebhookEngine?,
)
