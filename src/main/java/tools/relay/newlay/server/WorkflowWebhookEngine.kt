package tools.relay.newlay.server

/**
 * The workflow-webhook receiver's host seam: fires an incoming-webhook delivery
 * for a workflow.
 */
interface WorkflowWebhookEngine {
    /**
     * Fire the webhook for [workflowIdRaw], carrying [providedSecret] and the raw
     * [body]. [Result.Accepted] carries the started run id and the workflow id;
     * [Result.Error] carries the error status + message to render.
     */
    suspend fun fire(workflowIdRaw: String, providedSecret: String?, body: ByteArray): Result

    /** The outcome of [fire]. */
    sealed class Result {
        /**
         * Both ids are strings; runId identifies the started run.
         */
        class Accepted(val runId: String, val workflowId: String) : Result()

        /**
         * The status is rendered together with the message.
         */
        class Error(val status: Int, val message: String) : Result()
    }
}
