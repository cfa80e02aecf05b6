/*
 * Integer codes for workflow run states; name gives each a lowercase label.
 */
package tools.relay.newlay.store.buzz

object WorkflowRunStatus {
    const val PENDING = 0
    const val RUNNING = 1
    const val WAITING_APPROVAL = 2
    const val COMPLETED = 3
    const val FAILED = 4
    const val CANCELLED = 5
    /**
     * Any code outside 0..5 maps to unknown rather than throwing.
     */
    fun name(code: Int): String = when (code) {
        PENDING -> "pending"
        RUNNING -> "running"
        WAITING_APPROVAL -> "waiting_approval"
        COMPLETED -> "completed"
        FAILED -> "failed"
        CANCELLED -> "cancelled"
        else -> "unknown"
    }
}
