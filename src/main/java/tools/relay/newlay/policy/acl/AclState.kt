/*
 * Holds a full snapshot of the ACL, in the form returned by AclPersistence.loadAll.
 */
package tools.relay.newlay.policy.acl

import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.Tier

/**
 * Every field defaults to empty or null, so AclState() is an empty state; a pubkey can hold
 * several assignments, and an IP maps to a value that may be null.
 */
class AclState(
    val assignments: Map<PubKey, List<AclAssignment>> = emptyMap(),
    val eventStatuses: Map<EventId, EventStatus> = emptyMap(),
    val blockedIps: Map<String, String?> = emptyMap(),
    val allowedKinds: Set<Int> = emptySet(),
    val meta: RelayMeta = RelayMeta(),
    val sourceMembers: Map<String, Set<PubKey>> = emptyMap(),
    val runtimeTiers: Map<String, Tier> = emptyMap(),
    val runtimeSettings: RuntimeSettingsPatch = RuntimeSettingsPatch(),
    val tierResetToken: String? = null,
)
