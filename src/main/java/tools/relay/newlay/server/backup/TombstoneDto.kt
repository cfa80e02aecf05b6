package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable

/**
 * One delete tombstone kept in a backup. Only `t` is required; the other fields
 * are optional and default to `null` / `0`.
 */
@Serializable
class TombstoneDto(
    val t: String,
    val pubkey: String? = null,
    val id: String? = null,
    val delEvent: String? = null,
    val key: String? = null,
    val delAt: Long = 0,
)
