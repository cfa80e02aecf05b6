/*
 * Holds one workflow run; the last four fields have defaults, so bodies decoded without timestamps
 * or error code still build.
 */
package tools.relay.newlay.store.buzz

data class WorkflowRunRecord(
    val workflowId: String,
    val status: Int,
    val currentStep: Int,
    val traceJson: String,
    val triggerCtxJson: String,
    val error: String?,
    val errorCode: String? = null,
    val createdAt: Long = 0,
    val startedAt: Long = 0,
    val completedAt: Long = 0,
)
