package tools.relay.newlay.workflow

import kotlinx.serialization.json.JsonObject

/**
 * Host entry points for the irreversible actions a workflow run can perform.
 */
interface ActionSink {
    @Throws(WorkflowException::class)
    suspend fun addReaction(run: RunHandle, emoji: String, messageId: String): JsonObject

    /**
     * Unlike the other entry points, this one declares no WorkflowException.
     */
    suspend fun callWebhook(
        run: RunHandle,
        url: String,
        method: String,
        headers: Map<String, String>,
        body: String?,
    ): JsonObject

    /** A human-approval gate; returns the decision token once resolved. */
    @Throws(WorkflowException::class)
    suspend fun requestApproval(
        run: RunHandle,
        stepIndex: Int,
        stepId: String,
        approverSpec: String,
        message: String,
        timeoutSecs: Long,
    ): String

    /**
     * Each call may throw WorkflowException.
     */
    @Throws(WorkflowException::class)
    suspend fun sendDm(run: RunHandle, to: String, text: String): JsonObject

    @Throws(WorkflowException::class)
    suspend fun sendMessage(run: RunHandle, channel: String?, text: String): JsonObject

    @Throws(WorkflowException::class)
    suspend fun setChannelTopic(run: RunHandle, topic: String): JsonObject
}
