package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.workflow.WorkflowDef

/**
 * One installed workflow: the parsed definition plus its [workflowId],
 * the [owner] pubkey and the [groupId] it belongs to.
 */
class RegisteredWorkflow(
    val workflowId: String,
    val owner: PubKey,
    val groupId: String,
    val def: WorkflowDef,
)
