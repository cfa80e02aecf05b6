package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable
import tools.relay.newlay.policy.LimitProfile

/** TOML table of a tier's limits; [toProfile] turns it into a [LimitProfile]. */
@Serializable
data class TierToml(
    val rank: Int? = null,
    val can_read: Boolean? = null,
    val can_write: Boolean? = null,
    val can_sync: Boolean? = null,
    val can_admin: Boolean? = null,
    val accepted_event_kinds: Set<Int>? = null,
    val blocked_event_kinds: Set<Int>? = null,
    val max_message_length: Int? = null,
    val max_event_tags: Int? = null,
    val max_content_length: Int? = null,
    val required_tags: Set<String>? = null,
    val created_at_msecs_ago: Long? = null,
    val created_at_msecs_ahead: Long? = null,
    val min_pow_difficulty: Int? = null,
    val max_subscriptions: Int? = null,
    val max_filters: Int? = null,
    val max_limit: Int? = null,
    val max_sub_id_length: Int? = null,
    val publishing_rate_limit: Int? = null,
    val filter_rate_limit: Int? = null,
    val req_cost_budget: Int? = null,
    val bytes_in_per_min: Int? = null,
    val messages_per_min: Int? = null,
    val behavior_multiplier: MultiplierToml? = null,
) {
    /**
     * Copies each key unchanged, so a key missing from the TOML table stays null in the profile
     * rather than getting a value here. The nested behavior_multiplier table is split into two
     * flat fields: if that table is absent, both min and max are null; if it is present, each side
     * is taken as parsed. rank is read from the table but not passed to LimitProfile.
     */
    fun toProfile() = LimitProfile(
        can_read = can_read,
        can_write = can_write,
        can_sync = can_sync,
        can_admin = can_admin,
        accepted_event_kinds = accepted_event_kinds,
        blocked_event_kinds = blocked_event_kinds,
        max_message_length = max_message_length,
        max_event_tags = max_event_tags,
        max_content_length = max_content_length,
        required_tags = required_tags,
        created_at_msecs_ago = created_at_msecs_ago,
        created_at_msecs_ahead = created_at_msecs_ahead,
        min_pow_difficulty = min_pow_difficulty,
        max_subscriptions = max_subscriptions,
        max_filters = max_filters,
        max_limit = max_limit,
        max_sub_id_length = max_sub_id_length,
        publishing_rate_limit = publishing_rate_limit,
        filter_rate_limit = filter_rate_limit,
        req_cost_budget = req_cost_budget,
        bytes_in_per_min = bytes_in_per_min,
        messages_per_min = messages_per_min,
        behavior_multiplier_min = behavior_multiplier?.min,
        behavior_multiplier_max = behavior_multiplier?.max,
    )
}
