/*
 * Turns TOML relay configuration text into a validated RelayConfig, or into the list of errors
 * found. parse decodes the text twice: once into a syntax tree that AstScan walks for warnings and
 * per-entry line numbers, and once into the typed ConfigToml. It then checks each section in turn,
 * appending to shared errors and warnings lists and resolving omitted fields to defaults. The tier
 * map is built first, because assignments, ACL rules, WoT rules, member tiers and the cordn tier
 * are all checked against it. RelayConfig is assembled only when no error was recorded, and it is
 * returned with the warnings; normalizeWsUrl gives relay URLs a comparable form for the cordn
 * relay list.
 */
package tools.relay.newlay.policy.config

import com.akuleshov7.ktoml.Toml
import com.akuleshov7.ktoml.TomlInputConfig
import com.akuleshov7.ktoml.exceptions.TomlDecodingException
import com.akuleshov7.ktoml.parsers.TomlParser
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.policy.Defaults
import tools.relay.newlay.policy.LimitProfile

/**
 * Per-table key-name sets, each naming the keys of one TOML table whose decoded fields parse
 * reads; for example, ROOT_KEYS holds default_tier and pow_bump_step from the top level.
 */
internal val ROOT_KEYS = setOf("default_tier", "pow_bump_step")
internal val RELAY_KEYS = setOf(
    "url", "urls", "identity_key_file", "data_dir", "listen_host", "listen_port", "name",
    "description", "icon", "software", "real_ip_header", "mode", "read_privacy", "giftwrap_deletion",
    "giftwrap_kinds",
)
internal val LIMITS_MESSAGE_KEYS = setOf("enabled")
internal val COST_WEIGHTS_KEYS = setOf(
    "base", "ids_divisor", "authors_divisor", "kinds_divisor", "tag_divisor", "unbounded_multiplier",
    "per_filter_surcharge", "search_multiplier", "count_multiplier", "min_cost", "max_cost",
)
/**
 * Tier table keys: rank and behavior_multiplier are read directly in parse, and the others are not
 * read in parse itself; behavior_multiplier is an inline table with the MULTIPLIER_KEYS pair.
 */
internal val TIER_KEYS = setOf(
    "rank", "can_read", "can_write", "can_sync", "can_admin", "accepted_event_kinds",
    "blocked_event_kinds", "max_message_length", "max_event_tags", "max_content_length",
    "required_tags", "created_at_msecs_ago", "created_at_msecs_ahead", "min_pow_difficulty",
    "max_subscriptions", "max_filters", "max_limit", "max_sub_id_length", "publishing_rate_limit",
    "filter_rate_limit", "req_cost_budget", "bytes_in_per_min", "messages_per_min",
    "behavior_multiplier",
)
internal val MULTIPLIER_KEYS = setOf("min", "max")
internal val ASSIGNMENT_KEYS = setOf("pubkey", "tier")
internal val ACL_KEYS = setOf("reset_runtime_tiers")
/**
 * Keys of one [[acl_rule]] entry, whose source is an inline table with ACL_SOURCE_KEYS; parse
 * requires every key except max_grants and source.d.
 */
internal val ACL_RULE_KEYS = setOf("id", "source", "tier", "max_grants")
internal val ACL_SOURCE_KEYS = setOf("kind", "author", "d")
internal val WOT_KEYS = setOf(
    "enabled", "primary_observer", "spam_influence_cutoff", "gate_writes", "gate_writes_exempt_kinds",
)
internal val WOT_TIER_RULE_KEYS = setOf("observer", "influence_threshold", "tier")
internal val NIP43_KEYS = setOf("member_tier", "invite_max_uses", "invite_expiry_hours")
internal val NIP29_KEYS = setOf(
    "enabled", "allow_unmanaged", "require_previous", "min_previous_refs", "accept_forks",
    "late_publication_window_secs", "default_private", "default_closed", "default_restricted",
    "invite_max_uses", "invite_expiry_hours",
)
internal val SPIDER_KEYS = setOf(
    "seed_relays", "backfill_days", "auth_key", "retry_cooldown_secs", "owner_refresh_secs",
)
/**
 * Keys of [cordn]; in open mode, every key here except enabled and mode is reported as ignored
 * when set.
 */
internal val CORDN_KEYS = setOf(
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
internal val SPIDER_OWNER_KEYS = setOf("pubkey", "replicas", "kinds", "notifications", "excludes", "follow_set_dtags")
/**
 * Keys of [blossom]; each numeric cordn_* limit among them passes through cordnLimit, which
 * separates caps that must be > 0 from those that may be 0.
 */
internal val BLOSSOM_KEYS = setOf(
    "enabled", "dir", "max_size_bytes", "list_requires_auth", "upload_requires_membership",
    "mirror_enabled", "public_base_url",
    "cordn_mode", "cordn_max_blob_bytes", "cordn_quota_bytes", "cordn_quota_blobs",
    "cordn_total_bytes", "cordn_idle_ttl_days", "cordn_ip_uploads_per_hour",
    "cordn_ip_bytes_per_hour", "allow_cordn_media", "cordn_media_max_blob_bytes",
    "cordn_media_total_bytes", "cordn_media_ttl_days",
)
internal val BUZZ_KEYS = setOf(
    "enabled", "owner", "require_membership", "pairing_enabled", "pairing_relay_url",
    "ephemeral_ttl_override", "reaper_interval_secs", "huddle_audio", "huddle_max_peers",
)
internal val BRIDGE_KEYS = setOf("enabled", "require_auth_token")
internal val MEDIA_KEYS = setOf("enabled", "max_size_bytes", "require_get_auth")
internal val GIT_KEYS = setOf(
    "enabled", "dir", "max_pack_bytes", "max_repo_bytes", "concurrency", "info_refs_timeout_secs",
    "pack_timeout_secs", "cache_sweep_interval_secs", "cache_max_bytes", "compact_pack_threshold",
)
internal val NIP05_KEYS = setOf("enabled")
internal val HOOKS_KEYS = setOf("enabled")
internal val SEARCH_KEYS = setOf("indexed_kinds")
/**
 * Each of the three ip_gate limits must be at least 1, while the wot_exempt_limits values below
 * may be 0.
 */
internal val IP_GATE_KEYS = setOf("max_connections_per_ip", "connect_attempts_per_min", "events_per_min_per_ip")
internal val WOT_EXEMPT_LIMITS_KEYS = setOf("enabled", "events_per_min", "events_burst", "bytes_per_min", "events_per_min_per_ip")
internal val LOG_KEYS = setOf("level", "spider_status_interval_secs")
internal val STATUS_KEYS = setOf("enabled", "show_relays")

/**
 * Normalize a relay URL: trim, lowercase, strip trailing slashes, and drop the scheme default
 * port (`wss://host:443`, `ws://host:80`).
 */
internal fun normalizeWsUrl(url: String): String {
    var n = url.trim().lowercase().trimEnd('/')
    if (n.startsWith("wss://")) n = Regex("^(wss://[^/]+):443(?=/|$)").replaceFirst(n, "$1")
    else n = Regex("^(ws://[^/]+):80(?=/|$)").replaceFirst(n, "$1")
    return n
}

/**
 * Parses a zooid-style TOML config into a fully validated [RelayConfig], accumulating
 * **every** problem found in one pass.
 *
 * - **TOML syntax or decode failures** → a single fatal error.
 * - **Duplicate `[tier."x"]` definitions** → fatal errors, via [duplicateTierHeaders].
 * - **Logic mistakes** (unknown tiers in assignments/rules/defaults/`member_tier`, bad pubkey
 *   hex, out-of-range kinds, min>max multipliers/measures, duplicate/conflicting assignments,
 *   malformed ACL rules, missing/invalid `relay.url`) → fatal errors.
 * - **Suspicious but legal** (duplicate identical assignment, `wss://`-less relay url,
 *   default tier that can read while `[buzz]` is enabled, a synthesized default tier,
 *   [Nip29Settings.enabled] while no `relay.identity_key_file` is set) → warnings.
 *
 * Omitted optional fields mean [RelayConfig] built-in defaults.
 */
object ConfigLoader {
    /**
     * Decodes, then runs every section check in a fixed order, appending to one errors list and
     * one warnings list. It returns Invalid at once if decoding fails; otherwise it returns only
     * after all sections are checked, so one call reports all logical problems together.
     */
    fun parse(input: String): ConfigResult {
        // ignoreUnknownNames lets decoding succeed when the text has keys the ConfigToml model
        // lacks, so such keys do not become decode errors here.
        val inputConfig = TomlInputConfig(
            ignoreUnknownNames = true,
            allowEscapedQuotesInLiteralStrings = true,
        )
        // The same text is parsed twice: the raw tree feeds AstScan's line numbers and warnings,
        // and the typed decode feeds every check below. Only TomlDecodingException is caught, so
        // any other exception reaches the caller.
        val (ast, toml) = try {
            TomlParser(inputConfig).parseString(input) to
                Toml(inputConfig).decodeFromString(ConfigToml.serializer(), input)
        } catch (e: TomlDecodingException) {
            // A decode failure stops everything and yields exactly one message, using a fixed text
            // when the exception carries none.
            return ConfigResult.Invalid(listOf(e.message ?: "TOML parse error"))
        }
        // AstScan collects per-entry line lists for assignments, ACL rules, WoT tier rules and
        // spider owners; lineSuffix pairs these with the loop indices below.
        val scan = AstScan().also { it.scanFile(ast) }

        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        // Scan warnings come first in the final warnings list, and duplicate-header errors come
        // first in the errors list.
        warnings += scan.warnings
        errors += duplicateTierHeaders(input)

        // The tier map is complete before any tier reference is checked, because tierRef below
        // looks names up here.
        val tiers = mutableMapOf<String, TierSpec>().apply {
            for ((name, t) in toml.tier) {
                // A tier named banned is rejected and not stored, so it never shadows the built-in
                // name that tierRef accepts.
                if (name == "banned") {
                    errors += "tier.$name: \"banned\" is a reserved built-in tier and cannot be defined"
                    continue
                }
                // An omitted rank counts as 0.
                val rank = t.rank ?: 0
                // A negative rank is recorded as an error, but the tier is still stored, so later
                // references to it do not also raise an unknown-tier error.
                if (rank < 0) {
                    errors += "tier.$name: negative rank ($rank) is reserved for the built-in banned tier"
                }
                // Omitted bounds fall back to the base profile's values, so a tier that sets only
                // min is compared against the default max. For example, min 2.0 with max 1.5 adds
                // an error.
                val minBm = t.behavior_multiplier?.min ?: Defaults.profile.minBehaviorMultiplier!!
                val maxBm = t.behavior_multiplier?.max ?: Defaults.profile.maxBehaviorMultiplier!!
                if (minBm > maxBm) {
                    errors += "tier.$name: behavior_multiplier min ($minBm) > max ($maxBm)"
                }
                put(name, TierSpec(rank, t.toProfile()))
            }
        }
        val buzz = toml.buzz
        // Buzz counts as enabled only when buzz.enabled is true; a [buzz] table without that key
        // stays off.
        val buzzEnabled = buzz?.enabled ?: false
        // There are three cases. default_tier names banned (an error), names no defined tier (a
        // rank-0 tier is synthesized and a warning added), or names a defined tier (then checked
        // only for buzz compatibility).
        if (toml.default_tier == "banned") {
            errors += "default_tier: cannot default to the built-in banned tier"
        } else if (toml.default_tier !in tiers) {
            if (buzzEnabled) {
                // Buzz requires auth before serving, so the synthesized default tier can
                // neither read nor write.
                val buzzDefaultProfile = LimitProfile(false, false)
                // Inserting the synthesized tier into the map lets later tierRef calls and the
                // cordn default-profile check see the default tier.
                tiers[toml.default_tier] = TierSpec(0, buzzDefaultProfile)
                warnings += "tier.${toml.default_tier}: buzz preset synthesized the default tier as " +
                    "no-read/no-write (buzz requires NIP-42 auth before serving); define [tier.${toml.default_tier}] explicitly to override"
            } else {
                // Without buzz, the synthesized tier uses LimitProfile's own defaults.
                tiers[toml.default_tier] = TierSpec(0, LimitProfile())
                warnings += "tier.${toml.default_tier}: default_tier has no [tier.${toml.default_tier}] block; " +
                    "synthesized from built-in defaults (rank 0)"
            }
        } else if (buzzEnabled && tiers[toml.default_tier]?.profile?.canRead != false) {
            warnings += "tier.${toml.default_tier}: [buzz] is enabled but the default tier allows " +
                "unauthenticated reads; buzz's connection model expects can_read = false"
        }
        // 0 passes; according to the message, it turns the behavior-driven PoW bump off.
        if (toml.pow_bump_step < 0) {
            errors += "pow_bump_step: must be >= 0 (0 disables the behavior-driven PoW bump)"
        }

        // banned and allowed are accepted by name even without a [tier] block; any other name must
        // be a key of tiers, which by now includes any synthesized default.
        fun tierRef(name: String) = name == "banned" || name == "allowed" || name in tiers

        // Each pubkey maps to one tier name; an entry with any problem is skipped with continue
        // and never reaches the map.
        val assignments = mutableMapOf<PubKey, String>()
        for ((i, a) in toml.assignment.withIndex()) {
            val where = "assignment[$i]${lineSuffix(scan.assignmentLines, i)}"
            val author = a.pubkey
            if (author == null) { errors += "$where: missing pubkey"; continue }
            val key = PubKey.parse(author)
            if (key == null) { errors += "$where: malformed pubkey \"$author\" (expected 64 hex chars)"; continue }
            val tier = a.tier
            if (tier == null) { errors += "$where: missing tier"; continue }
            if (!tierRef(tier)) {
                errors += "$where: unknown tier \"$tier\""
                continue
            }
            // put returns the earlier tier. The same tier again is only a warning (two "vip"
            // entries for one key). A different tier is an error, and the later tier stays in the
            // map; errors stop the config anyway.
            val previous = assignments.put(key, tier)
            if (previous != null) {
                if (previous == tier) {
                    warnings += "$where: duplicate assignment for ${key.hex}"
                } else {
                    errors += "$where: conflicting assignments for ${key.hex}: \"$previous\" vs \"$tier\""
                }
            }
        }

        val aclRules = mutableListOf<AclRule>()
        val seenRuleIds = mutableSetOf<String>()
        // Unlike assignments, each ACL rule reports all of its problems before it is dropped; ok
        // records whether any check failed.
        for ((i, r) in toml.acl_rule.withIndex()) {
            val where = "acl_rule[$i]${lineSuffix(scan.aclRuleLines, i)}"
            var ok = true
            val id = r.id
            // A blank or missing id is an error and is not added to seenRuleIds, so two rules
            // without ids are not also reported as duplicates.
            if (id.isNullOrBlank()) {
                errors += "$where: missing id"
                ok = false
            } else if (!seenRuleIds.add(id)) {
                errors += "$where: duplicate rule id \"$id\""
                ok = false
            }
            val src = r.source
            // When source is missing, the nested kind and author checks are skipped, so one
            // missing table gives one error rather than three.
            if (src == null) {
                errors += "$where: missing source (expected source = { kind = ..., author = \"...\" })"
                ok = false
            }
            val kind = src?.kind
            if (src != null) {
                if (kind == null) {
                    errors += "$where: missing source.kind"
                    ok = false
                } else if (kind !in 0..65535) {
                    errors += "$where: source.kind $kind out of range 0..65535"
                    ok = false
                }
            }
            val authorHex = src?.author
            var author: PubKey? = null
            if (src != null) {
                if (authorHex == null) {
                    errors += "$where: missing source.author"
                    ok = false
                } else {
                    author = PubKey.parse(authorHex)
                    if (author == null) {
                        errors += "$where: malformed source.author pubkey \"$authorHex\" (expected 64 hex chars)"
                        ok = false
                    }
                }
            }
            if (r.tier == null) {
                errors += "$where: missing tier"
                ok = false
            } else if (!tierRef(r.tier)) {
                errors += "$where: unknown tier \"${r.tier}\""
                ok = false
            }
            // max_grants defaults to 10,000 and must be positive, so 0 is an error.
            val max = r.max_grants ?: 10_000
            if (max <= 0) {
                errors += "$where: max_grants must be > 0 (was $max)"
                ok = false
            }
            // The !! casts hold because ok stays true only when id, source, kind, author and tier
            // each passed their null checks.
            if (ok) {
                aclRules += AclRule(
                    id = id!!,
                    sourceKind = kind!!,
                    sourceAuthor = author!!,
                    sourceDTag = src!!.d,
                    tier = r.tier!!,
                    maxGrants = max,
                )
            }
        }

        val wot = toml.wot
        // toml.wot is read without a null check, so its type is non-null; WoT stays off unless
        // wot.enabled is true.
        val wotEnabled = wot.enabled ?: false
        var wotObserver: PubKey? = null
        // An unparseable primary_observer leaves wotObserver null and records an error; an omitted
        // one stays null with no error.
        wot.primary_observer?.let { raw ->
            wotObserver = PubKey.parse(raw)
            if (wotObserver == null) {
                errors += "wot.primary_observer: malformed pubkey \"$raw\" (expected 64 hex chars)"
            }
        }
        // The cutoff defaults to 0.02; 0 passes, and only negative values fail.
        val spamInfluenceCutoff = wot.spam_influence_cutoff ?: 0.02
        if (spamInfluenceCutoff < 0) {
            errors += "wot.spam_influence_cutoff must be >= 0 (was $spamInfluenceCutoff)"
        }
        // toSet drops repeated kinds before the range check, so each bad kind is reported once.
        val gateWritesExemptKinds = wot.gate_writes_exempt_kinds?.toSet() ?: emptySet()
        for (kind in gateWritesExemptKinds) {
            if (kind !in 0..65535) {
                errors += "wot.gate_writes_exempt_kinds: kind $kind out of range 0..65535"
            }
        }
        val wotTierRules = mutableListOf<WotTierRuleSpec>()
        // Duplicates are judged by the (observer, tier) pair: one observer may map to several
        // tiers, but the same pair twice is an error.
        val seenWotRules = mutableSetOf<Pair<PubKey, String>>()
        for ((i, r) in wot.tier_rule.withIndex()) {
            val where = "wot.tier_rule[$i]${lineSuffix(scan.wotTierRuleLines, i)}"
            var ok = true
            var observer: PubKey? = null
            when {
                r.observer == null -> { errors += "$where: missing observer"; ok = false }
                else -> {
                    observer = PubKey.parse(r.observer)
                    if (observer == null) {
                        errors += "$where: malformed observer pubkey \"${r.observer}\" (expected 64 hex chars)"
                        ok = false
                    }
                }
            }
            // influence_threshold may be 0; only missing or negative values fail.
            if (r.influence_threshold == null) {
                errors += "$where: missing influence_threshold"
                ok = false
            } else if (r.influence_threshold < 0) {
                errors += "$where: influence_threshold must be >= 0 (was ${r.influence_threshold})"
                ok = false
            }
            if (r.tier == null) {
                errors += "$where: missing tier"
                ok = false
            } else if (!tierRef(r.tier)) {
                errors += "$where: unknown tier \"${r.tier}\""
                ok = false
            }
            if (ok) {
                // The !! casts hold under ok, and the duplicate test runs only for otherwise valid
                // rules, so a broken rule never claims a pair.
                if (!seenWotRules.add(observer!! to r.tier!!)) {
                    errors += "$where: duplicate wot tier_rule for observer ${observer.hex} → tier \"${r.tier}\""
                } else {
                    wotTierRules += WotTierRuleSpec(
                        observer = observer,
                        influenceThreshold = r.influence_threshold!!,
                        tier = r.tier,
                    )
                }
            }
        }

        val relay = toml.relay
        // relay.url comes first, then relay.urls in order; both may be set. Their concatenation
        // becomes RelaySettings.urls and this relay's own URL set for the cordn checks.
        val relayUrls = buildList {
            relay?.url?.let { add(it) }
            relay?.urls?.let { addAll(it) }
        }
        // An empty list is fatal, so at least one of relay.url or relay.urls must be given.
        if (relayUrls.isEmpty()) {
            errors += "relay.url is required"
        }
        for (u in relayUrls) {
            // The scheme test is case-sensitive and only warns, so a non-ws URL still yields a
            // config.
            if (!u.startsWith("ws://") && !u.startsWith("wss://")) {
                warnings += "relay.url \"$u\" does not start with ws:// or wss://"
            }
        }
        // The port defaults to 7777, and 0 passes the range check.
        val listenPort = relay?.listen_port ?: 7777
        if (listenPort !in 0..65535) errors += "relay.listen_port $listenPort out of range 0..65535"
        // Matching ignores case. An unknown mode records an error and falls back to OPEN, so later
        // checks such as cordn's read-privacy test still have a mode to use.
        val mode = when (val m = relay?.mode?.lowercase()) {
            null -> RelayMode.OPEN
            "open" -> RelayMode.OPEN
            "nip17" -> RelayMode.NIP17
            "concord" -> RelayMode.CONCORD
            else -> {
                errors += "relay.mode must be one of open, nip17, concord (was \"$m\")"; RelayMode.OPEN
            }
        }
        // Explicit `read_privacy` overrides the `mode`-derived default (NIP17 → gated, else open).
        val readPrivacy = when (val p = relay?.read_privacy?.lowercase()) {
            // null means no override rather than open; the effective value is derived from mode
            // where it is needed.
            null -> null
            "open" -> ReadPrivacy.OPEN
            "recipient_gated" -> ReadPrivacy.RECIPIENT_GATED
            "recipient_or_author" -> ReadPrivacy.RECIPIENT_OR_AUTHOR_GATED
            else -> {
                errors += "relay.read_privacy must be one of open, recipient_gated, recipient_or_author (was \"$p\")"
                null
            }
        }
        // Like read_privacy, a missing giftwrap_deletion stays null and is stored as a null
        // override.
        val giftwrapDeletion = when (val d = relay?.giftwrap_deletion?.lowercase()) {
            null -> null
            "honor" -> GiftwrapDeletion.HONOR
            "prevent" -> GiftwrapDeletion.PREVENT
            else -> {
                errors += "relay.giftwrap_deletion must be one of honor, prevent (was \"$d\")"
                null
            }
        }
        // The configurable gift-wrap kind set.
        val giftwrapKinds = relay?.giftwrap_kinds?.toSet() ?: RelaySettings.DEFAULT_GIFTWRAP_KINDS
        // An explicit list replaces the default kinds entirely; an empty list passes and gives an
        // empty set.
        for (kind in giftwrapKinds) {
            if (kind !in 0..65535) {
                errors += "relay.giftwrap_kinds: kind $kind out of range 0..65535"
            }
        }
        val nip43 = toml.nip43
        // member_tier defaults to "allowed", which tierRef always accepts.
        val nip43MemberTier = nip43?.member_tier ?: "allowed"
        if (!tierRef(nip43MemberTier)) {
            errors += "nip43.member_tier: unknown tier \"$nip43MemberTier\""
        }
        // invite_max_uses defaults to 1 and must be at least 1.
        val nip43InviteMaxUses = nip43?.invite_max_uses ?: 1
        if (nip43InviteMaxUses < 1) {
            errors += "nip43.invite_max_uses must be >= 1 (was $nip43InviteMaxUses)"
        }
        // Expiry defaults to 48 hours; 0 passes.
        val nip43InviteExpiryHours = nip43?.invite_expiry_hours ?: 48
        if (nip43InviteExpiryHours < 0) {
            errors += "nip43.invite_expiry_hours must be >= 0 (was $nip43InviteExpiryHours; 0 = never expires)"
        }
        // Validated even when [nip29] is absent or disabled.
        val nip29 = toml.nip29
        // Each omitted nip29 field takes its value from Nip29Settings.DISABLED, so a table that
        // sets only enabled = true keeps every other default.
        val nip29Defaults = Nip29Settings.DISABLED
        val nip29Enabled = nip29?.enabled ?: nip29Defaults.enabled
        val nip29MinPreviousRefs = nip29?.min_previous_refs ?: nip29Defaults.minPreviousRefs
        // min_previous_refs and the late-publication window may be 0, invite_max_uses must be at
        // least 1, and invite expiry may be 0.
        if (nip29MinPreviousRefs < 0) {
            errors += "nip29.min_previous_refs must be >= 0 (was $nip29MinPreviousRefs)"
        }
        val nip29LatePublicationWindowSecs = nip29?.late_publication_window_secs
            ?: nip29Defaults.latePublicationWindowSecs
        if (nip29LatePublicationWindowSecs < 0) {
            errors += "nip29.late_publication_window_secs must be >= 0 (was $nip29LatePublicationWindowSecs)"
        }
        val nip29InviteMaxUses = nip29?.invite_max_uses ?: nip29Defaults.inviteMaxUses
        if (nip29InviteMaxUses < 1) {
            errors += "nip29.invite_max_uses must be >= 1 (was $nip29InviteMaxUses)"
        }
        val nip29InviteExpiryHours = nip29?.invite_expiry_hours ?: nip29Defaults.inviteExpiryHours
        if (nip29InviteExpiryHours < 0) {
            errors += "nip29.invite_expiry_hours must be >= 0 (was $nip29InviteExpiryHours)"
        }
        // NIP-29 group-state events (39000-39003) are signed with relay.identity_key_file.
        if (nip29Enabled && relay?.identity_key_file == null) {
            // This is only a warning; nip29Settings below is still built with enabled = true.
            warnings += "nip29.enabled is true but relay.identity_key_file is unset; NIP-29 needs an " +
                "identity key to sign 39000-39003 group events and will stay disabled"
        }
        val nip29Settings = Nip29Settings(
            enabled = nip29Enabled,
            allowUnmanaged = nip29?.allow_unmanaged ?: nip29Defaults.allowUnmanaged,
            requirePrevious = nip29?.require_previous ?: nip29Defaults.requirePrevious,
            minPreviousRefs = nip29MinPreviousRefs,
            acceptForks = nip29?.accept_forks ?: nip29Defaults.acceptForks,
            latePublicationWindowSecs = nip29LatePublicationWindowSecs,
            defaultPrivate = nip29?.default_private ?: nip29Defaults.defaultPrivate,
            defaultClosed = nip29?.default_closed ?: nip29Defaults.defaultClosed,
            defaultRestricted = nip29?.default_restricted ?: nip29Defaults.defaultRestricted,
            inviteMaxUses = nip29InviteMaxUses,
            inviteExpiryHours = nip29InviteExpiryHours,
        )
        val spider = toml.spider
        val spiderTargets = mutableListOf<SpiderOwnerSpec>()
        val seenSpidered = mutableSetOf<PubKey>()
        // A missing [spider] table gives an empty owner list.
        for ((i, o) in (spider?.owner ?: emptyList()).withIndex()) {
            val where = "spider.owner[$i]${lineSuffix(scan.spiderOwnerLines, i)}"
            var ok = true
            var ownerKey: PubKey? = null
            when {
                o.pubkey == null -> { errors += "$where: missing pubkey"; ok = false }
                else -> {
                    ownerKey = PubKey.parse(o.pubkey)
                    if (ownerKey == null) {
                        errors += "$where: malformed pubkey \"${o.pubkey}\" (expected 64 hex chars)"
                        ok = false
                    }
                }
            }
            // replicas defaults to 2 and must be at least 1.
            val replicas = o.replicas ?: 2
            if (replicas < 1) {
                errors += "$where: replicas must be >= 1 (was $replicas)"
                ok = false
            }
            // Every out-of-range kind is reported, not just the first; an omitted kinds list stays
            // null in SpiderOwnerSpec.
            o.kinds?.forEach { kind ->
                if (kind !in 0..65535) {
                    errors += "$where: kind $kind out of range 0..65535"
                    ok = false
                }
            }
            if (ok) {
                // A pubkey already seen is an error, and the first entry for it is kept.
                if (!seenSpidered.add(ownerKey!!)) {
                    errors += "$where: duplicate spider owner ${ownerKey.hex}"
                } else {
                    // An omitted `notifications` means enabled; an omitted `excludes` means none.
                    spiderTargets += SpiderOwnerSpec(
                        pubkey = ownerKey,
                        replicas = replicas,
                        kinds = o.kinds,
                        notifications = o.notifications ?: true,
                        excludes = o.excludes ?: emptyList(),
                        followSetDTags = o.follow_set_dtags,
                    )
                }
            }
        }
        // The backfill, retry-cooldown and owner-refresh defaults come from
        // SpiderSettings.DISABLED; each may be 0 but not negative.
        val spiderBackfillDays = spider?.backfill_days ?: SpiderSettings.DISABLED.backfillDays
        if (spiderBackfillDays < 0) {
            errors += "spider.backfill_days must be >= 0 (was $spiderBackfillDays)"
        }
        // A blank auth_key counts as absent. A present one must be exactly 64 characters that
        // hexToBytesStrict accepts, so 63 hex digits fail on length alone.
        val spiderAuthKey = spider?.auth_key?.trim()?.takeIf { it.isNotEmpty() }
        if (spiderAuthKey != null &&
            (spiderAuthKey.length != 64 || spiderAuthKey.hexToBytesStrict() == null)
        ) {
            errors += "spider.auth_key must be a 64-char hex secret key"
        }
        val spiderRetryCooldownSecs = spider?.retry_cooldown_secs
            ?: SpiderSettings.DISABLED.retryCooldownSecs
        if (spiderRetryCooldownSecs < 0) {
            errors += "spider.retry_cooldown_secs must be >= 0 (was $spiderRetryCooldownSecs)"
        }
        val spiderOwnerRefreshSecs = spider?.owner_refresh_secs
            ?: SpiderSettings.DISABLED.ownerRefreshSecs
        if (spiderOwnerRefreshSecs < 0) {
            errors += "spider.owner_refresh_secs must be >= 0 (was $spiderOwnerRefreshSecs)"
        }
        // Seed relays are passed through as given, with no URL check.
        val spiderSeedRelays = spider?.seed_relays ?: emptyList()
        val spiderSettings = SpiderSettings(
            owners = spiderTargets,
            seedRelays = spiderSeedRelays,
            backfillDays = spiderBackfillDays,
            authKey = spiderAuthKey,
            retryCooldownSecs = spiderRetryCooldownSecs,
            ownerRefreshSecs = spiderOwnerRefreshSecs,
        )
        // The warning depends on SpiderSettings.isActive, not on the owner list directly.
        if (spiderSettings.isActive && spiderSettings.seedRelays.isEmpty()) {
            warnings += "spider has owners but no seed_relays; follows' kind-10002s can only " +
                "be discovered from the local store (set [spider] seed_relays for bootstrap)"
        }

        val cordn = toml.cordn
        // cordn is off unless cordn.enabled is true, yet every numeric cordn field below is
        // validated either way.
        val cordnEnabled = cordn?.enabled ?: false
        val cordnIdentityKeyFile = cordn?.identity_key_file?.trim()?.takeIf { it.isNotEmpty() }
        // The mode is trimmed and lowercased; an unknown value records an error and falls back to
        // EMBEDDED.
        val cordnMode = when (val m = cordn?.mode?.trim()?.lowercase()) {
            null -> CordnMode.EMBEDDED
            "embedded" -> CordnMode.EMBEDDED
            "open" -> CordnMode.OPEN
            "both" -> CordnMode.BOTH
            else -> {
                errors += "cordn.mode must be one of embedded, open, both (was \"$m\")"
                CordnMode.EMBEDDED
            }
        }
        // The default tier is read after any synthesis, so a synthesized tier is checked too; only
        // an explicit canWrite of false warns, not null.
        val defaultProfile = tiers[toml.default_tier]?.profile
        if (cordnEnabled && cordnMode != CordnMode.EMBEDDED && defaultProfile?.canWrite == false) {
            warnings += "cordn.mode = \"${cordnMode.name.lowercase()}\" with a default tier that " +
                "cannot write (tier.${toml.default_tier}): other coordinators and clients publish " +
                "with one-shot keys that never AUTH, so their ContextVM and gift-wrap events will be refused"
        }
        // Open mode runs no embedded coordinator, so its settings are ignored there.
        if (cordnEnabled && cordnMode == CordnMode.OPEN) {
            // Collects the names of cordn keys that are set but have no effect in open mode. The
            // test is on the raw values, so even a blank identity_key_file is named.
            val ignored = listOfNotNull(
                "identity_key_file".takeIf { cordn?.identity_key_file != null },
                "data_dir".takeIf { cordn?.data_dir != null },
                "map_size_mb".takeIf { cordn?.map_size_mb != null },
                "retention_days".takeIf { cordn?.retention_days != null },
                "max_key_packages_per_identity".takeIf { cordn?.max_key_packages_per_identity != null },
                "max_last_resort_per_identity".takeIf { cordn?.max_last_resort_per_identity != null },
                "rate_per_min".takeIf { cordn?.rate_per_min != null },
                "rate_burst".takeIf { cordn?.rate_burst != null },
                "inbound_byte_limit_enabled".takeIf { cordn?.inbound_byte_limit_enabled != null },
                "inbound_bytes_per_min".takeIf { cordn?.inbound_bytes_per_min != null },
                "inbound_bytes_burst".takeIf { cordn?.inbound_bytes_burst != null },
                "max_concurrent_requests".takeIf { cordn?.max_concurrent_requests != null },
                "max_page_size".takeIf { cordn?.max_page_size != null },
                "tier".takeIf { cordn?.tier != null },
                "relay_url".takeIf { cordn?.relay_url != null },
                "relays".takeIf { cordn?.relays != null },
                "announce_interval_secs".takeIf { cordn?.announce_interval_secs != null },
                "announce_relays".takeIf { cordn?.announce_relays != null },
                "profile_name".takeIf { cordn?.profile_name != null },
                "profile_about".takeIf { cordn?.profile_about != null },
                "profile_picture".takeIf { cordn?.profile_picture != null },
            )
            if (ignored.isNotEmpty()) {
                warnings += "cordn.mode = \"open\" runs no embedded coordinator; ignoring " +
                    ignored.joinToString(", ") { "cordn.$it" }
            }
        }
        // The identity-key checks skip open mode, but the read-privacy check applies to every
        // enabled mode.
        if (cordnEnabled) {
            // Non-open modes need their own key file, distinct from relay.identity_key_file. The
            // two are compared as strings, with only the cordn value trimmed.
            if (cordnMode != CordnMode.OPEN && cordnIdentityKeyFile == null) {
                errors += "cordn.enabled is true but cordn.identity_key_file is unset; " +
                    "the coordinator needs its own signing identity"
            } else if (cordnMode != CordnMode.OPEN && cordnIdentityKeyFile == relay?.identity_key_file) {
                errors += "cordn.identity_key_file must differ from relay.identity_key_file; " +
                    "the coordinator is a distinct trust root from the relay identity"
            }
            // Gift-wrap reads must resolve to open for the coordinator's RPC.
            val effectivePrivacy = readPrivacy ?: when (mode) {
                // Mirrors the mode-derived default: with no read_privacy, mode nip17 resolves to
                // recipient-gated and fails, while nip17 plus read_privacy = "open" passes.
                RelayMode.NIP17 -> ReadPrivacy.RECIPIENT_GATED
                RelayMode.OPEN, RelayMode.CONCORD -> ReadPrivacy.OPEN
            }
            if (effectivePrivacy != ReadPrivacy.OPEN) {
                errors += "cordn.enabled requires open gift-wrap reads, but read_privacy resolves to " +
                    "${effectivePrivacy.name.lowercase()} (via [relay] mode/read_privacy). cordn's encrypted " +
                    "RPC rides on gift wraps and its clients don't NIP-42-auth, so a gated relay would " +
                    "drop their replies. Remove the gating, or run cordn on a separate relay from your " +
                    "private-DM inbox."
            }
        }
        // All cordn defaults come from CordnSettings.DISABLED. Retention, key-package caps, rate
        // and burst, inbound byte limits, concurrency and page size must each be at least 1, and
        // map_size_mb at least 16.
        val cordnRetentionDays = cordn?.retention_days ?: CordnSettings.DISABLED.retentionDays
        if (cordnRetentionDays < 1) {
            errors += "cordn.retention_days must be >= 1 (was $cordnRetentionDays)"
        }
        val cordnMapSizeMb = cordn?.map_size_mb ?: CordnSettings.DISABLED.mapSizeMb
        if (cordnMapSizeMb < 16) {
            errors += "cordn.map_size_mb must be >= 16 (was $cordnMapSizeMb)"
        }
        val cordnMaxKeyPackages = cordn?.max_key_packages_per_identity
            ?: CordnSettings.DISABLED.maxKeyPackagesPerIdentity
        val cordnMaxLastResort = cordn?.max_last_resort_per_identity
            ?: CordnSettings.DISABLED.maxLastResortPerIdentity
        if (cordnMaxKeyPackages < 1) {
            errors += "cordn.max_key_packages_per_identity must be >= 1 (was $cordnMaxKeyPackages)"
        }
        if (cordnMaxLastResort < 1) {
            errors += "cordn.max_last_resort_per_identity must be >= 1 (was $cordnMaxLastResort)"
        }
        val cordnRatePerMin = cordn?.rate_per_min ?: CordnSettings.DISABLED.ratePerMin
        val cordnRateBurst = cordn?.rate_burst ?: CordnSettings.DISABLED.rateBurst
        if (cordnRatePerMin < 1) {
            errors += "cordn.rate_per_min must be >= 1 (was $cordnRatePerMin)"
        }
        if (cordnRateBurst < 1) {
            errors += "cordn.rate_burst must be >= 1 (was $cordnRateBurst)"
        }
        val cordnInboundBytesPerMin =
            cordn?.inbound_bytes_per_min ?: CordnSettings.DISABLED.inboundBytesPerMin
        val cordnInboundBytesBurst =
            cordn?.inbound_bytes_burst ?: CordnSettings.DISABLED.inboundBytesBurst
        if (cordnInboundBytesPerMin < 1) {
            errors += "cordn.inbound_bytes_per_min must be >= 1 (was $cordnInboundBytesPerMin)"
        }
        if (cordnInboundBytesBurst < 1) {
            errors += "cordn.inbound_bytes_burst must be >= 1 (was $cordnInboundBytesBurst)"
        }
        val cordnMaxConcurrentRequests = cordn?.max_concurrent_requests
            ?: CordnSettings.DISABLED.maxConcurrentRequests
        if (cordnMaxConcurrentRequests < 1) {
            errors += "cordn.max_concurrent_requests must be >= 1 (was $cordnMaxConcurrentRequests)"
        }
        val cordnMaxPageSize = cordn?.max_page_size ?: CordnSettings.DISABLED.maxPageSize
        if (cordnMaxPageSize < 1) {
            errors += "cordn.max_page_size must be >= 1 (was $cordnMaxPageSize)"
        }
        // A blank tier counts as unset; a set tier must pass tierRef.
        val cordnTier = cordn?.tier?.trim()?.takeIf { it.isNotEmpty() }
        if (cordnTier != null && !tierRef(cordnTier)) {
            errors += "cordn.tier: unknown tier \"$cordnTier\""
        }
        // On a membership-gated relay ([buzz]) loopback publishes without an explicit tier are
        // limited to the default tier. Warn.
        if (cordnEnabled && cordnMode != CordnMode.OPEN && cordnTier == null && buzzEnabled) {
            warnings += "cordn.enabled on a membership-gated relay ([buzz] preset) without " +
                "cordn.tier; the coordinator's loopback publishes will be limited to the " +
                "default tier and may be rejected"
        }
        val cordnAnnounceInterval = cordn?.announce_interval_secs
            ?: CordnSettings.DISABLED.announceIntervalSecs
        // 0 means announce on start only; any other value must be at least 300, so 120 fails and
        // 300 passes.
        if (cordnAnnounceInterval != 0L && cordnAnnounceInterval < 300L) {
            errors += "cordn.announce_interval_secs must be 0 (announce on start only) or >= 300 " +
                "(was $cordnAnnounceInterval)"
        }
        // Profile fields are trimmed and blank ones dropped before the checks. Lengths count
        // UTF-16 chars: at most 128 for the name and 2048 for the about text.
        val cordnProfileName = cordn?.profile_name?.trim()?.takeIf { it.isNotEmpty() }
        val cordnProfileAbout = cordn?.profile_about?.trim()?.takeIf { it.isNotEmpty() }
        val cordnProfilePicture = cordn?.profile_picture?.trim()?.takeIf { it.isNotEmpty() }
        if (cordnProfileName != null && cordnProfileName.length > 128) {
            errors += "cordn.profile_name must be at most 128 characters (was ${cordnProfileName.length})"
        }
        if (cordnProfileAbout != null && cordnProfileAbout.length > 2048) {
            errors += "cordn.profile_about must be at most 2048 characters (was ${cordnProfileAbout.length})"
        }
        if (cordnProfilePicture != null &&
            !cordnProfilePicture.startsWith("https://") && !cordnProfilePicture.startsWith("http://")
        ) {
            errors += "cordn.profile_picture must be an http(s) URL (was \"$cordnProfilePicture\")"
        }
        // announce_relays entries are trimmed but not deduplicated; each is scheme-checked
        // case-sensitively, and the list may hold at most 16.
        val cordnAnnounceRelays = cordn?.announce_relays?.map { it.trim() } ?: emptyList()
        cordnAnnounceRelays.forEach { url ->
            if (url.isEmpty() || (!url.startsWith("ws://") && !url.startsWith("wss://"))) {
                errors += "cordn.announce_relays entries must be ws:// or wss:// URLs (was \"$url\")"
            }
        }
        if (cordnAnnounceRelays.size > 16) {
            errors += "cordn.announce_relays holds at most 16 relays (was ${cordnAnnounceRelays.size})"
        }
        // This relay's own URLs in normalized form, used to drop self-references from
        // cordn.relays.
        val ownRelayUrls = relayUrls.map(::normalizeWsUrl).toSet()
        // Additional coordinator relays; this relay's own URLs and repeats are dropped.
        val cordnRelays = buildList {
            for (entry in (cordn?.relays ?: emptyList())) {
                val url = entry.trim()
                val scheme = url.substringBefore("://").lowercase()
                if (url.isEmpty() || "://" !in url || scheme != "ws" && scheme != "wss") {
                    errors += "cordn.relays entries must be ws:// or wss:// URLs (was \"$url\")"
                    continue
                }
                if (normalizeWsUrl(url) in ownRelayUrls) {
                    warnings += "cordn.relays: \"$url\" is this relay, which the coordinator always " +
                        "serves; ignoring it"
                    continue
                }
                if (none { normalizeWsUrl(it) == normalizeWsUrl(url) }) add(url)
            }
        }
        // The 16-entry limit counts what is left after self-references and repeats are removed.
        if (cordnRelays.size > 16) {
            errors += "cordn.relays holds at most 16 relays (was ${cordnRelays.size})"
        }
        val cordnSettings = CordnSettings(
            enabled = cordnEnabled,
            mode = cordnMode,
            identityKeyFile = cordnIdentityKeyFile,
            dataDir = cordn?.data_dir?.trim()?.takeIf { it.isNotEmpty() },
            mapSizeMb = cordnMapSizeMb,
            retentionDays = cordnRetentionDays,
            maxKeyPackagesPerIdentity = cordnMaxKeyPackages,
            maxLastResortPerIdentity = cordnMaxLastResort,
            ratePerMin = cordnRatePerMin,
            rateBurst = cordnRateBurst,
            inboundByteLimitEnabled =
                cordn?.inbound_byte_limit_enabled
                    ?: CordnSettings.DISABLED.inboundByteLimitEnabled,
            inboundBytesPerMin = cordnInboundBytesPerMin,
            inboundBytesBurst = cordnInboundBytesBurst,
            maxConcurrentRequests = cordnMaxConcurrentRequests,
            maxPageSize = cordnMaxPageSize,
            tier = cordnTier,
            relayUrl = cordn?.relay_url?.trim()?.takeIf { it.isNotEmpty() },
            relays = cordnRelays,
            announceIntervalSecs = cordnAnnounceInterval,
            profileName = cordnProfileName,
            profileAbout = cordnProfileAbout,
            profilePicture = cordnProfilePicture,
            announceRelays = cordnAnnounceRelays,
        )

        val blossom = toml.blossom
        // Same 100 × 1024 × 1024 default as BlossomSettings.DEFAULT_MAX_SIZE_BYTES, written out
        // here.
        val blossomMaxSize = blossom?.max_size_bytes ?: 100L * 1024 * 1024
        if (blossomMaxSize <= 0) errors += "blossom.max_size_bytes must be > 0 (was $blossomMaxSize)"
        val blossomPublicBaseUrl =
            blossom?.public_base_url?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        if (blossomPublicBaseUrl != null &&
            !blossomPublicBaseUrl.startsWith("http://") && !blossomPublicBaseUrl.startsWith("https://")
        ) {
            errors += "blossom.public_base_url must start with http:// or https:// (was \"$blossomPublicBaseUrl\")"
        }
        // Off by default.
        val blossomUploadRequiresMembership = blossom?.upload_requires_membership ?: false
        // `blossom.cordn_*` limits: `> 0` for the blob and media caps, `>= 0` for the rest.
        val cd = CordnBlobSettings.DISABLED
        // An omitted limit returns its default unchecked. A given one is checked and returned even
        // when bad, since the error list blocks the config; minZero picks >= 0 over > 0.
        fun cordnLimit(name: String, value: Long?, default: Long, minZero: Boolean): Long {
            if (value == null) return default
            val bad = if (minZero) value < 0 else value <= 0
            if (bad) errors += "blossom.$name must be ${if (minZero) ">= 0" else "> 0"} (was $value)"
            return value
        }
        // The blob and media size defaults are the smaller of the built-in cap and
        // blossom.max_size_bytes, so with max_size_bytes = 1000 an omitted cap is at most 1000.
        val cordnBlobs = CordnBlobSettings(
            enabled = blossom?.cordn_mode ?: false,
            maxBlobBytes = cordnLimit("cordn_max_blob_bytes", blossom?.cordn_max_blob_bytes, minOf(cd.maxBlobBytes, blossomMaxSize), minZero = false),
            quotaBytes = cordnLimit("cordn_quota_bytes", blossom?.cordn_quota_bytes, cd.quotaBytes, minZero = true),
            quotaBlobs = cordnLimit("cordn_quota_blobs", blossom?.cordn_quota_blobs, cd.quotaBlobs, minZero = true),
            totalBytes = cordnLimit("cordn_total_bytes", blossom?.cordn_total_bytes, cd.totalBytes, minZero = true),
            idleTtlDays = cordnLimit("cordn_idle_ttl_days", blossom?.cordn_idle_ttl_days, cd.idleTtlDays, minZero = true),
            ipUploadsPerHour = cordnLimit("cordn_ip_uploads_per_hour", blossom?.cordn_ip_uploads_per_hour, cd.ipUploadsPerHour, minZero = true),
            ipBytesPerHour = cordnLimit("cordn_ip_bytes_per_hour", blossom?.cordn_ip_bytes_per_hour, cd.ipBytesPerHour, minZero = true),
            allowMedia = blossom?.allow_cordn_media ?: false,
            mediaMaxBlobBytes = cordnLimit("cordn_media_max_blob_bytes", blossom?.cordn_media_max_blob_bytes, minOf(cd.mediaMaxBlobBytes, blossomMaxSize), minZero = false),
            mediaTotalBytes = cordnLimit("cordn_media_total_bytes", blossom?.cordn_media_total_bytes, cd.mediaTotalBytes, minZero = true),
            mediaTtlDays = cordnLimit("cordn_media_ttl_days", blossom?.cordn_media_ttl_days, cd.mediaTtlDays, minZero = true),
        )
        // An explicit cap above blossom.max_size_bytes is an error, for example
        // cordn_media_max_blob_bytes = 2000 with max_size_bytes = 1000.
        if (cordnBlobs.mediaMaxBlobBytes > blossomMaxSize) {
            errors += "blossom.cordn_media_max_blob_bytes (${cordnBlobs.mediaMaxBlobBytes}) must not exceed blossom.max_size_bytes ($blossomMaxSize)"
        }
        // allow_cordn_media without cordn_mode is stored as set and only warns.
        if (cordnBlobs.allowMedia && !cordnBlobs.enabled) {
            warnings += "blossom.allow_cordn_media has no effect unless blossom.cordn_mode is true"
        }
        if (cordnBlobs.maxBlobBytes > blossomMaxSize) {
            errors += "blossom.cordn_max_blob_bytes (${cordnBlobs.maxBlobBytes}) must not exceed blossom.max_size_bytes ($blossomMaxSize)"
        }
        if (cordnBlobs.enabled && !blossomUploadRequiresMembership) {
            warnings += "blossom.cordn_mode has no effect while blossom.upload_requires_membership is false (every signed upload is already accepted)"
        }
        val blossomSettings = BlossomSettings(
            enabled = blossom?.enabled ?: true,
            dir = blossom?.dir,
            maxSizeBytes = blossomMaxSize,
            listRequiresAuth = blossom?.list_requires_auth ?: false,
            uploadRequiresMembership = blossomUploadRequiresMembership,
            mirrorEnabled = blossom?.mirror_enabled ?: true,
            publicBaseUrl = blossomPublicBaseUrl,
            cordn = cordnBlobs,
        )

        // A malformed owner records an error and leaves buzzOwner null.
        val buzzOwner = buzz?.owner?.let { raw ->
            PubKey.parse(raw).also {
                if (it == null) errors += "buzz.owner: malformed pubkey \"$raw\" (expected 64 hex chars)"
            }
        }
        val buzzPairingRelayUrl = buzz?.pairing_relay_url
            ?.trim()?.takeIf { it.isNotEmpty() }
            ?.also { url ->
                if (!(url.startsWith("wss://") || url.startsWith("ws://")) || url.substringAfter("://").isEmpty()) {
                    errors += "buzz.pairing_relay_url: \"$url\" is not a ws:// or wss:// URL"
                }
            }
        val buzzEphemeralTtl = buzz?.ephemeral_ttl_override?.also { ttl ->
            if (ttl < 1) errors += "buzz.ephemeral_ttl_override: must be >= 1 second (got $ttl)"
        }
        val buzzReaperInterval = buzz?.reaper_interval_secs?.also { interval ->
            if (interval < 1) errors += "buzz.reaper_interval_secs: must be >= 1 second (got $interval)"
        }
        val buzzHuddleMaxPeers = buzz?.huddle_max_peers?.also { peers ->
            if (peers !in 1..255) errors += "buzz.huddle_max_peers: must be in 1..255 (got $peers)"
        }
        // The takeIf filters keep out-of-range values out of the settings. The reaper falls back
        // to 60 seconds and huddle peers to 25 when unset or invalid, while a missing TTL override
        // stays null.
        val buzzSettings = BuzzSettings(
            enabled = buzz?.enabled ?: false,
            owner = buzzOwner,
            requireMembership = buzz?.require_membership ?: false,
            pairingEnabled = buzz?.pairing_enabled ?: true,
            pairingRelayUrl = buzzPairingRelayUrl,
            ephemeralTtlOverride = buzzEphemeralTtl?.takeIf { it >= 1 },
            reaperIntervalSecs = buzzReaperInterval?.takeIf { it >= 1 } ?: 60L,
            huddleAudio = buzz?.huddle_audio ?: true,
            huddleMaxPeers = buzzHuddleMaxPeers?.takeIf { it in 1..255 } ?: 25,
        )
        // require_membership without enabled still yields a config with only a warning.
        if (buzzSettings.requireMembership && !buzzSettings.enabled) {
            warnings += "buzz.require_membership is set but [buzz] is not enabled; the " +
                "member-only workspace gate is a no-op without [buzz] enabled"
        }

        val bridge = toml.bridge
        val bridgeSettings = BridgeSettings(
            enabled = bridge?.enabled ?: false,
            requireAuthToken = bridge?.require_auth_token ?: true,
        )
        // The auth-token requirement defaults to true; turning it off only warns.
        if (bridgeSettings.enabled && !bridgeSettings.requireAuthToken) {
            warnings += "bridge.require_auth_token is false: the X-Pubkey dev fallback trusts an " +
                "unauthenticated header; never run this on a public relay"
        }

        val mediaSettings = run {
            // The media cap defaults to 50,000,000 bytes and must be positive.
            val maxSize = toml.media?.max_size_bytes ?: 50_000_000L
            if (maxSize <= 0) errors += "media.max_size_bytes must be > 0 (was $maxSize)"
            MediaSettings(
                enabled = toml.media?.enabled ?: false,
                maxSizeBytes = maxSize,
                requireGetAuth = toml.media?.require_get_auth ?: false,
            )
        }

        val gitSettings = run {
            val g = toml.git
            // The pack and repo caps default to 268,435,456 (256 × 1024 × 1024) and 1,073,741,824
            // (1024 × 1024 × 1024) bytes.
            val maxPackBytes = g?.max_pack_bytes ?: 268_435_456L
            if (maxPackBytes <= 0) errors += "git.max_pack_bytes must be > 0 (was $maxPackBytes)"
            val maxRepoBytes = g?.max_repo_bytes ?: 1_073_741_824L
            if (maxRepoBytes <= 0) errors += "git.max_repo_bytes must be > 0 (was $maxRepoBytes)"
            // Concurrency and both timeouts default from GitSettings.DISABLED and must each be at
            // least 1.
            val concurrency = g?.concurrency ?: GitSettings.DISABLED.concurrency
            if (concurrency < 1) errors += "git.concurrency must be >= 1 (was $concurrency)"
            val infoRefsTimeoutSecs = g?.info_refs_timeout_secs ?: GitSettings.DISABLED.infoRefsTimeoutSecs
            if (infoRefsTimeoutSecs < 1) errors += "git.info_refs_timeout_secs must be >= 1 (was $infoRefsTimeoutSecs)"
            val packTimeoutSecs = g?.pack_timeout_secs ?: GitSettings.DISABLED.packTimeoutSecs
            if (packTimeoutSecs < 1) errors += "git.pack_timeout_secs must be >= 1 (was $packTimeoutSecs)"
            // 0 is valid for the sweep interval, cache budget and compaction threshold.
            val cacheSweepIntervalSecs = g?.cache_sweep_interval_secs ?: 3600
            if (cacheSweepIntervalSecs < 0) errors += "git.cache_sweep_interval_secs must be >= 0 (was $cacheSweepIntervalSecs)"
            // The cache budget defaults to 0 bytes and the compaction threshold to 4; the sweep
            // interval above defaults to 3600 seconds.
            val cacheMaxBytes = g?.cache_max_bytes ?: 0L
            if (cacheMaxBytes < 0) errors += "git.cache_max_bytes must be >= 0 (was $cacheMaxBytes)"
            val compactPackThreshold = g?.compact_pack_threshold ?: 4
            if (compactPackThreshold < 0) errors += "git.compact_pack_threshold must be >= 0 (was $compactPackThreshold)"
            GitSettings(
                enabled = g?.enabled ?: false,
                dir = g?.dir,
                maxPackBytes = maxPackBytes,
                maxRepoBytes = maxRepoBytes,
                concurrency = concurrency,
                infoRefsTimeoutSecs = infoRefsTimeoutSecs,
                packTimeoutSecs = packTimeoutSecs,
                cacheSweepIntervalSecs = cacheSweepIntervalSecs,
                cacheMaxBytes = cacheMaxBytes,
                compactPackThreshold = compactPackThreshold,
            )
        }

        val nip05Settings = run {
            // Names map to pubkeys under lowercased keys.
            val map = mutableMapOf<String, PubKey>()
            toml.nip05?.names?.forEach { (name, hex) ->
                val key = name.lowercase() // NIP-05 local-parts are case-insensitive
                val pk = PubKey.parse(hex)
                if (pk == null) {
                    errors += "nip05.names.$name: malformed pubkey \"$hex\" (expected 64 hex chars)"
                    // return@forEach leaves only this entry's lambda, so later names are still
                    // checked.
                    return@forEach
                }
                val prev = map.put(key, pk)
                // Two spellings with the same pubkey, such as "Admin" and "admin" for one key,
                // merge silently; different pubkeys are an error.
                if (prev != null && prev != pk) {
                    errors += "nip05.names: \"$name\" collides case-insensitively with an earlier entry mapped to a different pubkey"
                }
            }
            Nip05Settings(enabled = toml.nip05?.enabled ?: false, names = map)
        }

        val hooksSettings = HooksSettings(enabled = toml.hooks?.enabled ?: false)

        val searchSettings = run {
            // An explicit list replaces DEFAULT_INDEXED_KINDS; it is range-checked and then kept
            // as given.
            val kinds = toml.search?.indexed_kinds ?: SearchSettings.DEFAULT_INDEXED_KINDS
            for (kind in kinds) {
                if (kind !in 0..65535) errors += "search.indexed_kinds: kind $kind out of range 0..65535"
            }
            SearchSettings(indexedKinds = kinds)
        }

        val ipGate = toml.ip_gate
        val ipGateDefaults = IpGateSettings.DEFAULT
        // Omitted ip_gate fields come from IpGateSettings.DEFAULT.
        val maxConnectionsPerIp = ipGate?.max_connections_per_ip ?: ipGateDefaults.maxConnectionsPerIp
        val connectAttemptsPerMin = ipGate?.connect_attempts_per_min ?: ipGateDefaults.connectAttemptsPerMin
        val eventsPerMinPerIp = ipGate?.events_per_min_per_ip ?: ipGateDefaults.eventsPerMinPerIp
        if (maxConnectionsPerIp < 1) {
            errors += "ip_gate.max_connections_per_ip must be >= 1 (was $maxConnectionsPerIp)"
        }
        if (connectAttemptsPerMin < 1) {
            errors += "ip_gate.connect_attempts_per_min must be >= 1 (was $connectAttemptsPerMin)"
        }
        if (eventsPerMinPerIp < 1) {
            errors += "ip_gate.events_per_min_per_ip must be >= 1 (was $eventsPerMinPerIp)"
        }
        val ipGateSettings = IpGateSettings(
            maxConnectionsPerIp = maxConnectionsPerIp,
            connectAttemptsPerMin = connectAttemptsPerMin,
            eventsPerMinPerIp = eventsPerMinPerIp,
        )

        val wotExempt = toml.wot_exempt_limits
        val wotExemptDefaults = WotExemptLimits.DEFAULT
        // Defaults come from WotExemptLimits.DEFAULT; values may be 0 but not negative.
        val wotExemptEventsPerMin =
            wotExempt?.events_per_min ?: wotExemptDefaults.eventsPerMin
        val wotExemptEventsBurst =
            wotExempt?.events_burst ?: wotExemptDefaults.eventsBurst
        val wotExemptBytesPerMin =
            wotExempt?.bytes_per_min ?: wotExemptDefaults.bytesPerMin
        val wotExemptEventsPerMinPerIp =
            wotExempt?.events_per_min_per_ip ?: wotExemptDefaults.eventsPerMinPerIp
        // Every field is validated even while disabled.
        if (wotExemptEventsPerMin < 0) {
            errors += "wot_exempt_limits.events_per_min must be >= 0 (was $wotExemptEventsPerMin)"
        }
        if (wotExemptEventsBurst < 0) {
            errors += "wot_exempt_limits.events_burst must be >= 0 (was $wotExemptEventsBurst)"
        }
        // A non-zero rate needs a burst of at least one.
        if (wotExemptEventsPerMin > 0 && wotExemptEventsBurst == 0) {
            // For example, events_per_min = 30 with events_burst = 0 fails, while 0 and 0 passes.
            errors += "wot_exempt_limits.events_burst must be >= 1 while events_per_min is on"
        }
        if (wotExemptBytesPerMin < 0) {
            errors += "wot_exempt_limits.bytes_per_min must be >= 0 (was $wotExemptBytesPerMin)"
        }
        if (wotExemptEventsPerMinPerIp < 0) {
            errors += "wot_exempt_limits.events_per_min_per_ip must be >= 0 (was " +
                "$wotExemptEventsPerMinPerIp)"
        }
        val wotExemptLimits = WotExemptLimits(
            enabled = wotExempt?.enabled ?: wotExemptDefaults.enabled,
            eventsPerMin = wotExemptEventsPerMin,
            eventsBurst = wotExemptEventsBurst,
            bytesPerMin = wotExemptBytesPerMin,
            eventsPerMinPerIp = wotExemptEventsPerMinPerIp,
        )

        // toCostWeights supplies the values, and only their min/max order is checked here, so
        // min_cost 5 with max_cost 2 fails.
        val costWeights = toml.cost_weights.toCostWeights().also {
            if (it.minCost > it.maxCost) errors += "cost_weights: min_cost (${it.minCost}) > max_cost (${it.maxCost})"
        }

        val logSettings = run {
            // The level defaults to "info" and is matched against VALID_LEVELS exactly, without
            // lowercasing.
            val level = toml.log?.level ?: "info"
            if (level !in LogSettings.VALID_LEVELS) {
                errors += "log.level must be one of ${LogSettings.VALID_LEVELS.sorted().joinToString(", ")} (was \"$level\")"
            }
            // The spider status interval defaults to 30 seconds, and 0 passes.
            val interval = toml.log?.spider_status_interval_secs ?: 30
            if (interval < 0) {
                errors += "log.spider_status_interval_secs must be >= 0 (was $interval)"
            }
            LogSettings(level = level, spiderStatusIntervalSecs = interval)
        }

        val statusSettings = run {
            val defaults = StatusSettings.DEFAULT
            // Omitted status fields come from StatusSettings.DEFAULT, and none are checked.
            StatusSettings(
                enabled = toml.status?.enabled ?: defaults.enabled,
                showRelays = toml.status?.show_relays ?: defaults.showRelays,
            )
        }

        // Errors first stop the result here: every section above has run, so the list holds all
        // logical problems at once.
        if (errors.isNotEmpty()) return ConfigResult.Invalid(errors)

        val relaySettings = RelaySettings(
            urls = relayUrls,
            identityKeyFile = relay?.identity_key_file,
            dataDir = relay?.data_dir ?: "./data",
            listenHost = relay?.listen_host ?: "0.0.0.0",
            listenPort = listenPort,
            name = relay?.name,
            description = relay?.description,
            icon = relay?.icon,
            software = relay?.software?.takeIf { it.isNotBlank() },
            realIpHeader = relay?.real_ip_header,
            mode = mode,
            readPrivacyOverride = readPrivacy,
            giftwrapDeletionOverride = giftwrapDeletion,
            giftwrapKinds = giftwrapKinds,
        )
        // `limits_message.enabled` defaults to on.
        val limitsMessageEnabled = toml.limits_message.enabled ?: true
        val powBumpStep = toml.pow_bump_step
        val profile =
            if (buzzEnabled) {
                // With buzz on, the base profile overrides only maxFilters and maxSubIdLength with
                // the RelayConfig buzz constants; otherwise Defaults.profile is used unchanged.
                Defaults.profile.copy(maxFilters = RelayConfig.BUZZ_MAX_FILTERS, maxSubIdLength = RelayConfig.BUZZ_MAX_SUB_ID_LENGTH)
            } else {
                Defaults.profile
            }
        // Blank reads as unset.
        val acl = toml.acl
        val resetRuntimeTiers = acl?.reset_runtime_tiers?.takeIf { it.isNotBlank() }
        // Assembled from values already checked; tiers includes any synthesized default tier.
        val config = RelayConfig(
            relay = relaySettings,
            limitsMessageEnabled = limitsMessageEnabled,
            defaultTier = toml.default_tier,
            powBumpStep = powBumpStep,
            baseProfile = profile,
            costWeights = costWeights,
            tiers = tiers,
            assignments = assignments,
            aclRules = aclRules,
            resetRuntimeTiers = resetRuntimeTiers,
            wot = WotSettings(
                enabled = wotEnabled,
                primaryObserver = wotObserver,
                spamInfluenceCutoff = spamInfluenceCutoff,
                tierRules = wotTierRules,
                gateWrites = wot.gate_writes ?: false,
                gateWritesExemptKinds = gateWritesExemptKinds,
            ),
            nip43 = Nip43Settings(
                memberTier = nip43MemberTier,
                inviteMaxUses = nip43InviteMaxUses,
                inviteExpiryHours = nip43InviteExpiryHours,
            ),
            nip29 = nip29Settings,
            spider = spiderSettings,
            cordn = cordnSettings,
            blossom = blossomSettings,
            buzz = buzzSettings,
            bridge = bridgeSettings,
            media = mediaSettings,
            git = gitSettings,
            nip05 = nip05Settings,
            hooks = hooksSettings,
            search = searchSettings,
            ipGate = ipGateSettings,
            wotExemptLimits = wotExemptLimits,
            log = logSettings,
            status = statusSettings,
        )
        // The warnings include AstScan's, which come first.
        return ConfigResult.Ok(config, warnings)
    }

    /**
     * Maps the zero-based index of a TOML array-of-tables entry (e.g. the `i`-th
     * `[[assignment]]`) to a display suffix like ` (line 12)`, using the [AstScan]-collected
     * line numbers in parallel. Falls back to an empty string if no line was recorded for
     * this index.
     */
    private fun lineSuffix(lines: List<Int>, index: Int): String =
        lines.getOrNull(index)?.let { " (line $it)" }.orEmpty()

    /**
     * Scans raw input for repeated `[tier."x"]` table headers and reports one error per tier
     * name defined more than once.
     *
     * This is deliberately a header scan, not a TOML lexer, so a header-like line inside a
     * multiline string is counted as well.
     */
    private fun duplicateTierHeaders(input: String): List<String> {
        // Matches header lines such as [tier.vip] or [tier."vip"], capturing vip either way, so
        // mixed quoting still counts as a repeat. An unquoted [tier.vip.extra] captures
        // "vip.extra", which the filter drops.
        val counts = Regex("""^\s*\[\s*tier\s*\.\s*"?([^"\]]+?)"?\s*]""", RegexOption.MULTILINE)
            .findAll(input)
            .map { it.groupValues[1].trim() }
            .filter { '.' !in it } // top-level tier only; `[tier."x".foo]` sub-tables aren't modeled
            .groupingBy { it }
            .eachCount()
        // Two [tier.vip] blocks and one [tier."vip"] give vip a count of 3 and the message
        // "tier.vip: duplicate tier definition (3 [tier.vip] blocks)".
        return counts.filter { it.value > 1 }.map { (name, n) ->
            "tier.$name: duplicate tier definition ($n [tier.$name] blocks)"
        }
    }
}
