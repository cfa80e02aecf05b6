package tools.relay.newlay.store.buzz

import tools.relay.newlay.core.PubKey

/**
 * Workflow-approval record: the run and workflow it belongs to, the step awaiting approval,
 * its expiry and status, the approver spec, and the resolved-decision metadata
 * (approver pubkey, optional note, creation time).
 */
data class WorkflowApprovalRecord(
    val runId: String,
    val workflowId: String,
    val stepIndex: Int,
    val expiresAt: Long,
    val status: Int,
    val approverSpec: String,
    /** Workflow step id. Empty for rows in the legacy layout. */
    val stepId: String = "",
    /** Pubkey of the approver, if recorded. */
    val approverPubkey: PubKey? = null,
    /** Optional note attached to the record. */
    val note: String? = null,
    /** Creation time of the record. */
    val createdAt: Long = 0,
)
