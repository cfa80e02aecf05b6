package tools.relay.newlay.workflow

/** Handle identifying a started workflow run. */
class RunHandle(val runId: String, val workflowId: String, val groupId: String, val ownerPubkeyHex: String)
