package tools.relay.newlay.store.buzz

import tools.relay.newlay.core.PubKey

/** A relay-access member record. [role] is a [BuzzRoles] code; [addedBy] null = unknown. */
internal data class RelayMemberRecord(val role: Int, val addedBy: PubKey?, val createdAt: Long)
