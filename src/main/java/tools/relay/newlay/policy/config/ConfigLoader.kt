package tools.relay.newlay.policy.config

/**
 * Key names for each configuration section, spelled in snake_case as written in the config file.
 */
private val ROOT_KEYS = setOf("default_tier", "pow_bump_step")
private val RELAY_KEYS = setOf(
    "url", "urls", "identity_key_file", "data_dir", "listen_host", "listen_port", "name",
    "description", "icon", "software", "real_ip_header", "mode", "read_privacy", "giftwrap_deletion",
    "giftwrap_kinds",
)
private val LIMITS_MESSAGE_KEYS = setOf("enabled")
private val COST_WEIGHTS_KEYS = setOf(
    "base", "ids_divisor", "authors_divisor", "kinds_divisor", "tag_divisor", "unbounded_multiplier",
    "per_filter_surcharge", "search_multiplier", "count_multiplier", "min_cost", "max_cost",
)
private val TIER_KEYS = setOf(
    "rank", "can_read", "can_write", "can_sync", "can_admin", "accepted_event_kinds",
    "blocked_event_kinds", "max_message_length", "max_event_tags", "max_content_length",
    "required_tags", "created_at_msecs_ago", "created_at_msecs_ahead", "min_pow_difficulty",
    "max_subscriptions", "max_filters", "max_limit", "max_sub_id_length", "publishing_rate_limit",
    "filter_rate_limit", "req_cost_budget", "bytes_in_per_min", "messages_per_min",
    "behavior_multiplier",
)
private val MULTIPLIER_KEYS = setOf("min", "max")
private val ASSIGNMENT_KEYS = setOf("pubkey", "tier")
private val ACL_KEYS = setOf("reset_runtime_tiers")
private val ACL_RULE_KEYS = setOf("id", "source", "tier", "max_grants")
private val ACL_SOURCE_KEYS = setOf("kind", "author", "d")
private val WOT_KEYS = setOf(
    "enabled", "primary_observer", "spam_influence_cutoff", "gate_writes", "gate_writes_exempt_kinds",
)
private val WOT_TIER_RULE_KEYS = setOf("observer", "influence_threshold", "tier")
private val NIP43_KEYS = setOf("member_tier", "invite_max_uses", "invite_expiry_hours")
private val NIP29_KEYS = setOf(
    "enabled", "allow_unmanaged", "require_previous", "min_previous_refs", "accept_forks",
    "late_publication_window_secs", "default_private", "default_closed", "default_restricted",
    "invite_max_uses", "invite_expiry_hours",
)
private val SPIDER_KEYS = setOf(
    "seed_relays", "backfill_days", "auth_key", "retry_cooldown_secs", "owner_refresh_secs",
)
private val CORDN_KEYS = setOf(
    "enabled",
    "mode",
    "identity_key_file",
    "data_dir",
    "map_size_mb",
    "retention_days",
    "max_key_packages_per_identity",
    "max_last_resort_per_identity",
    "rate_per_min",
    "rate_burst",
    "max_concurrent_requests",
    "max_page_size",
    "inbound_byte_limit_enabled",
    "inbound_bytes_per_min",
    "inbound_bytes_burst",
    "tier",
    "relay_url",
    "relays",
    "announce_interval_secs",
    "profile_name",
    "profile_about",
    "profile_picture",
    "announce_relays",
)
private val SPIDER_OWNER_KEYS = setOf("pubkey", "replicas", "kinds", "notifications", "excludes", "follow_set_dtags")
/**
 * The cordn_* and allow_cordn_media keys sit flat in this section, while BlossomSettings groups
 * Cordn options in its nested cordn field.
 */
private val BLOSSOM_KEYS = setOf(
    "enabled", "dir", "max_size_bytes", "list_requires_auth", "upload_requires_membership",
    "mirror_enabled", "public_base_url",
    "cordn_mode", "cordn_max_blob_bytes", "cordn_quota_bytes", "cordn_quota_blobs",
    "cordn_total_bytes", "cordn_idle_ttl_days", "cordn_ip_uploads_per_hour",
    "cordn_ip_bytes_per_hour", "allow_cordn_media", "cordn_media_max_blob_bytes",
    "cordn_media_total_bytes", "cordn_media_ttl_days",
)
private val BUZZ_KEYS = setOf(
    "enabled", "owner", "require_membership", "pairing_enabled", "pairing_relay_url",
    "ephemeral_ttl_override", "reaper_interval_secs", "huddle_audio", "huddle_max_peers",
)
private val BRIDGE_KEYS = setOf("enabled", "require_auth_token")
private val MEDIA_KEYS = setOf("enabled", "max_size_bytes", "require_get_auth")
private val GIT_KEYS = setOf(
    "enabled", "dir", "max_pack_bytes", "max_repo_bytes", "concurrency", "info_refs_timeout_secs",
    "pack_timeout_secs", "cache_sweep_interval_secs", "cache_max_bytes", "compact_pack_threshold",
)
private val NIP05_KEYS = setOf("enabled")
private val HOOKS_KEYS = setOf("enabled")
private val SEARCH_KEYS = setOf("indexed_kinds")
private val IP_GATE_KEYS = setOf("max_connections_per_ip", "connect_attempts_per_min", "events_per_min_per_ip")
/**
 * events_per_min_per_ip also appears in the IP gate set; the same name in two sets belongs to two
 * different sections.
 */
private val WOT_EXEMPT_LIMITS_KEYS = setOf("enabled", "events_per_min", "events_burst", "bytes_per_min", "events_per_min_per_ip")
private val LOG_KEYS = setOf("level", "spider_status_interval_secs")
private val STATUS_KEYS = setOf("enabled", "show_relays")

/**
 * Normalize a relay URL: trim, lowercase, strip trailing slashes, and drop the scheme default
 * port (`wss://host:443`, `ws://host:80`).
 */
internal fun normalizeWsUrl(url: String): String {
    var n = url.trim().lowercase().trimEnd('/')
    // The lookahead drops the port only when a slash or the end follows it, so ":4430" stays. The
    // greedy [^/]+ backtracks to leave ":443" for the literal.
    if (n.startsWith("wss://")) n = Regex("^(wss://[^/]+):443(?=/|$)").replaceFirst(n, "$1")
    else n = Regex("^(ws://[^/]+):80(?=/|$)").replaceFirst(n, "$1")
    return n
}
