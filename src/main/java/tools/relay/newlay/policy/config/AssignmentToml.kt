package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * One `[[assignment]]` row: a pubkey and the name of the tier it is assigned to.
 */
@Serializable
data class AssignmentToml(
    val pubkey: String? = null,
    val tier: String? = null,
)
