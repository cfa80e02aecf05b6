/*
 * Names the three approval status codes and maps each code to a lowercase label.
 */
package tools.relay.newlay.store.buzz

/**
 * Status codes stored in [WorkflowApprovalRecord.status].
 */
object WorkflowApprovalStatus {
    const val PENDING = 0
    const val GRANTED = 1
    const val DENIED = 2

    /**
     * Any code outside 0–2 returns "unknown".
     */
    fun name(code: Int): String = when (code) {
        PENDING -> "pending"
        GRANTED -> "granted"
        DENIED -> "denied"
        else -> "unknown"
    }
}
