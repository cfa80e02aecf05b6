/*
 * Immutable value pairing an owner key and group id with an enabled flag.
 */
package tools.relay.newlay.store.buzz

import tools.relay.newlay.core.PubKey

data class WorkflowDefMetaRecord(val owner: PubKey, val groupId: String, val enabled: Boolean)
