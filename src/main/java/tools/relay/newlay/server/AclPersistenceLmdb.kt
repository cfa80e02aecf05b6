/*
 * Stores the relay's access-control state in LMDB, with one named database per category: pubkey
 * assignments, event bans, IP blocks, allowed kinds, metadata, source membership, tiers and
 * runtime settings. loadAll scans these databases in one read transaction and rebuilds an
 * AclState, skipping rows whose keys or values have the wrong shape or fail to decode. apply runs
 * a whole batch of mutations inside a single store write and rethrows the failure cause if the
 * write fails. Assignments, kinds and event statuses use small hand-built byte layouts, while
 * tiers and runtime settings are stored as JSON through DTOs. peekPersistedSettings reads the
 * settings row straight from a database path, without a Store.
 */
package tools.relay.newlay.server

import kotlinx.serialization.json.Json
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.Tier
import tools.relay.newlay.policy.acl.AclAssignment
import tools.relay.newlay.policy.acl.AclMutation
import tools.relay.newlay.policy.acl.AclPersistence
import tools.relay.newlay.policy.acl.AclSource
import tools.relay.newlay.policy.acl.AclState
import tools.relay.newlay.policy.acl.EventStatus
import tools.relay.newlay.policy.acl.MetaField
import tools.relay.newlay.policy.acl.RelayMeta
import tools.relay.newlay.policy.acl.RuntimeSettingsPatch
import tools.relay.newlay.policy.config.SpiderOwnerSpec
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.lmdb.StoreEnv
import tools.relay.newlay.store.lmdb.StoreException
import tools.relay.newlay.store.lmdb.WriteTxn

class AclPersistenceLmdb(private val store: Store) : AclPersistence {
    /**
     * The two databases opened with true, this one and aclSourceIdx, are the only ones written
     * through putDup and deleteDup. Each key holds several values: one assignment row per source
     * for a pubkey here, and one pubkey per source tag in aclSourceIdx.
     */
    internal val aclPubkey = store.env.openDb("acl_pubkey", true)
    internal val aclEventBan = store.env.openDb("acl_event_ban", false)
    internal val aclIp = store.env.openDb("acl_ip", false)
    internal val aclKindAllow = store.env.openDb("acl_kind_allow", false)
    internal val relayMeta = store.env.openDb("relay_meta", false)
    internal val aclSourceIdx = store.env.openDb("acl_source_idx", true)
    internal val aclTier = store.env.openDb("acl_tier", false)
    internal val runtimeSettings = store.env.openDb("runtime_settings", false)

    override fun loadAll(): AclState = store.read { txn ->
        val assignments = HashMap<PubKey, MutableList<AclAssignment>>()
        // Keys that are not 32 bytes are ignored, and so are values decodeAssignment rejects. One
        // pubkey can gather several assignments, one per source priority.
        txn.forEachFrom(aclPubkey) { k, v ->
            if (k.size == 32) {
                decodeAssignment(v)?.let { assignments.getOrPut(PubKey(k)) { ArrayList(2) }.add(it) }
            }
            true
        }
        val eventBans = HashMap<EventId, EventStatus>()
        txn.forEachFrom(aclEventBan) { k, v ->
            if (k.size == 32 && v.isNotEmpty()) {
                // The value is a status byte followed by the reason bytes. A one-byte value gives
                // a null reason, so a status written with a null or empty reason reads back as
                // null.
                eventBans[EventId(k)] = EventStatus(banned = v[0] == STATUS_BANNED, reason = decodeReason(v, 1))
            }
            true
        }
        val ipBlocks = HashMap<String, String?>()
        txn.forEachFrom(aclIp) { k, v ->
            ipBlocks[k.decodeToString()] = if (v.isEmpty()) null else v.decodeToString()
            true
        }
        val allowedKinds = HashSet<Int>()
        txn.forEachFrom(aclKindAllow) { k, _ ->
            if (k.size == 2) {
                // Kind keys are two big-endian bytes, the inverse of kindKey: key [0x27, 0x10]
                // gives 0x2710 = 10000.
                allowedKinds.add(((k[0].toInt() and 0xFF) shl 8) or (k[1].toInt() and 0xFF))
            }
            true
        }
        var meta = RelayMeta()
        txn.forEachFrom(relayMeta) { k, v ->
            MetaField.fromKey(k.decodeToString())?.let { f -> meta = meta.with(f, v.decodeToString()) }
            true
        }
        val sourceIndex = HashMap<String, MutableSet<PubKey>>()
        txn.forEachFrom(aclSourceIdx) { k, v ->
            if (v.size == 32) {
                sourceIndex.getOrPut(k.decodeToString()) { HashSet() }.add(PubKey(v))
            }
            true
        }
        val tiers = HashMap<String, Tier>()
        txn.forEachFrom(aclTier) { k, v ->
            val name = k.decodeToString()
            // The tier name comes from the key, not the JSON. A row that fails to parse gives null
            // and is left out.
            decodeTier(name, v)?.let { tiers[name] = it }
            true
        }
        // A missing row and an unparsable row both give an empty patch, because decodeSettings
        // catches parse errors.
        val settings = txn.get(runtimeSettings, SETTINGS_KEY.encodeToByteArray())
            ?.let { decodeSettings(it) }
            ?: RuntimeSettingsPatch()
        val tierResetToken = txn.get(runtimeSettings, TIER_RESET_KEY.encodeToByteArray())
            ?.decodeToString()
            ?.takeIf { it.isNotEmpty() }
        AclState(assignments, eventBans, ipBlocks, allowedKinds, meta, sourceIndex, tiers, settings, tierResetToken)
    }

    override suspend fun apply(mutations: List<AclMutation>) {
        // An empty batch returns before any write transaction is opened.
        if (mutations.isEmpty()) return
        // All mutations run in list order inside one execute block, so later mutations see the
        // effects of earlier ones. Any result other than Applied or Failed is turned into a
        // General store exception.
        when (val r = store.execute { v -> mutations.forEach { v.applyOne(it) } }) {
            is WriteResult.Applied -> Unit
            is WriteResult.Failed -> throw r.cause
            else -> throw StoreException.General("unexpected ACL write result: $r")
        }
    }

    private fun WriteTxn.applyOne(m: AclMutation) {
        when (m) {
            is AclMutation.PutAssignment -> {
                // Rows with the same source priority are removed first, so a put replaces that
                // source's row and leaves other sources untouched. Example: a pubkey holds rows
                // with priorities 1 and 3; putting a priority-3 assignment replaces the 3 row and
                // keeps the 1 row.
                deleteSourceRows(m.pubkey, m.assignment.source)
                putDup(aclPubkey, m.pubkey.bytes, encodeAssignment(m.assignment))
            }
            is AclMutation.RemoveAssignment -> deleteSourceRows(m.pubkey, m.source)
            is AclMutation.PutEventStatus -> put(aclEventBan, m.id.bytes,
                byteArrayOf(if (m.status.banned) STATUS_BANNED else STATUS_ALLOWED) +
                    (m.status.reason ?: "").encodeToByteArray())
            is AclMutation.RemoveEventStatus -> delete(aclEventBan, m.id.bytes)
            is AclMutation.PutIpBlock -> put(aclIp, m.ip.encodeToByteArray(), (m.reason ?: "").encodeToByteArray())
            is AclMutation.RemoveIpBlock -> delete(aclIp, m.ip.encodeToByteArray())
            is AclMutation.PutAllowedKind -> put(aclKindAllow, kindKey(m.kind), EMPTY)
            is AclMutation.RemoveAllowedKind -> delete(aclKindAllow, kindKey(m.kind))
            is AclMutation.PutMeta -> put(relayMeta, m.field.key.encodeToByteArray(), m.value.encodeToByteArray())
            is AclMutation.PutSourceMember -> putDup(aclSourceIdx, m.sourceTag.encodeToByteArray(), m.pubkey.bytes)
            is AclMutation.RemoveSourceMember ->
                deleteDup(aclSourceIdx, m.sourceTag.encodeToByteArray(), m.pubkey.bytes)
            is AclMutation.PutTier -> put(aclTier, m.tier.name.encodeToByteArray(), encodeTier(m.tier))
            is AclMutation.RemoveTier -> delete(aclTier, m.name.encodeToByteArray())
            is AclMutation.PutRuntimeSettings ->
                put(runtimeSettings, SETTINGS_KEY.encodeToByteArray(), encodeSettings(m.patch))
            is AclMutation.PutTierResetToken ->
                put(runtimeSettings, TIER_RESET_KEY.encodeToByteArray(),
                    m.token.encodeToByteArray())
        }
    }

    // Duplicates are sorted by their leading priority byte, so the scan stops once past the source's priority.
    private fun WriteTxn.deleteSourceRows(pubkey: PubKey, source: AclSource) {
        val doomed = ArrayList<ByteArray>(1)
        // Matching rows are only collected during the visit. The deletions run after forEachDup
        // returns.
        forEachDup(aclPubkey, pubkey.bytes) { v ->
            if (v.isNotEmpty() && v[0].toInt() == source.priority) doomed.add(v)
            // Returning true continues the scan. Example with priority 2 and rows led by 1, 2 and
            // 3: row 1 continues, row 2 is collected and continues, row 3 stops the scan. Empty
            // values never stop it.
            v.isEmpty() || v[0] <= source.priority
        }
        doomed.forEach { deleteDup(aclPubkey, pubkey.bytes, it) }
    }

    companion object {
        /**
         * The first byte of an aclEventBan value holds one of these two status bytes.
         */
        const val STATUS_ALLOWED: Byte = 1
        const val STATUS_BANNED: Byte = 0
        const val SETTINGS_KEY = "settings"
        const val TIER_RESET_KEY = "tier_reset_token"

        /**
         * Any failure, whether opening the environment, opening the database or decoding the row,
         * yields an empty patch instead of an exception. The environment is closed in finally on
         * every path after it opens.
         */
        fun peekPersistedSettings(dbPath: String, mapSizeBytes: Long): RuntimeSettingsPatch {
            val env = try {
                StoreEnv.open(dbPath, mapSizeBytes, 64)
            } catch (_: Exception) {
                return RuntimeSettingsPatch()
            }
            return try {
                val db = env.openDb("runtime_settings", false, false)
                val bytes = env.read { it.get(db, SETTINGS_KEY.encodeToByteArray()) }
                if (bytes == null) RuntimeSettingsPatch() else decodeSettings(bytes)
            } catch (_: Exception) {
                RuntimeSettingsPatch()
            } finally {
                env.close()
            }
        }

        /**
         * ignoreUnknownKeys lets rows holding fields the DTOs lack still decode. encodeDefaults =
         * false leaves out fields that are still at their default values.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

        internal fun encodeTier(tier: Tier): ByteArray =
            json.encodeToString(TierDto.serializer(), TierDto(tier.rank, tier.profile))
                .encodeToByteArray()

        /**
         * Any parse failure returns null, and loadAll then skips that tier row.
         */
        internal fun decodeTier(name: String, value: ByteArray): Tier? = try {
            val dto = json.decodeFromString(TierDto.serializer(), value.decodeToString())
            Tier(name, dto.rank, dto.profile)
        } catch (_: Exception) {
            null
        }

        /**
         * Copies the patch field for field. Sets are written as JSON lists, and decodeSettings
         * turns them back into sets. Spider owners go through SpiderOwnerDto, which stores the
         * pubkey as hex.
         */
        internal fun encodeSettings(patch: RuntimeSettingsPatch): ByteArray = json.encodeToString(
            RuntimeSettingsDto.serializer(),
            RuntimeSettingsDto(
                maxConnectionsPerIp = patch.maxConnectionsPerIp,
                connectAttemptsPerMin = patch.connectAttemptsPerMin,
                eventsPerMinPerIp = patch.eventsPerMinPerIp,
                inviteMaxUses = patch.inviteMaxUses,
                inviteExpiryHours = patch.inviteExpiryHours,
                spamInfluenceCutoff = patch.spamInfluenceCutoff,
                primaryObserverHex = patch.primaryObserverHex,
                primaryObserverSet = patch.primaryObserverSet,
                logLevel = patch.logLevel,
                wotEnabled = patch.wotEnabled,
                wotComputeEnabled = patch.wotComputeEnabled,
                wotGateWrites = patch.wotGateWrites,
                wotGateWritesExemptKinds = patch.wotGateWritesExemptKinds?.toList(),
                spiderEnabled = patch.spiderEnabled,
                spiderOwners = patch.spiderOwners?.map { it.toDto() },
                spiderSeedRelays = patch.spiderSeedRelays,
                spiderBackfillDays = patch.spiderBackfillDays,
                spiderRetryCooldownSecs = patch.spiderRetryCooldownSecs,
                spiderAuthKey = patch.spiderAuthKey,
                spiderAuthKeySet = patch.spiderAuthKeySet,
                giftwrapReadGated = patch.giftwrapReadGated,
                giftwrapAuthorCanRead = patch.giftwrapAuthorCanRead,
                giftwrapDeletionPrevented = patch.giftwrapDeletionPrevented,
                giftwrapKinds = patch.giftwrapKinds?.toList()
            )
        ).encodeToByteArray()

        /**
         * Corrupt or non-JSON bytes yield an empty patch rather than an error, so one bad settings
         * row cannot stop loadAll.
         */
        internal fun decodeSettings(value: ByteArray): RuntimeSettingsPatch = try {
            val dto = json.decodeFromString(RuntimeSettingsDto.serializer(), value.decodeToString())
            RuntimeSettingsPatch(
                maxConnectionsPerIp = dto.maxConnectionsPerIp,
                connectAttemptsPerMin = dto.connectAttemptsPerMin,
                eventsPerMinPerIp = dto.eventsPerMinPerIp,
                inviteMaxUses = dto.inviteMaxUses,
                inviteExpiryHours = dto.inviteExpiryHours,
                spamInfluenceCutoff = dto.spamInfluenceCutoff,
                primaryObserverHex = dto.primaryObserverHex,
                primaryObserverSet = dto.primaryObserverSet,
                logLevel = dto.logLevel,
                wotEnabled = dto.wotEnabled,
                wotComputeEnabled = dto.wotComputeEnabled,
                wotGateWrites = dto.wotGateWrites,
                wotGateWritesExemptKinds = dto.wotGateWritesExemptKinds?.toSet(),
                spiderEnabled = dto.spiderEnabled,
                spiderOwners = dto.spiderOwners?.map { it.toSpec() },
                spiderSeedRelays = dto.spiderSeedRelays,
                spiderBackfillDays = dto.spiderBackfillDays,
                spiderRetryCooldownSecs = dto.spiderRetryCooldownSecs,
                spiderAuthKey = dto.spiderAuthKey,
                spiderAuthKeySet = dto.spiderAuthKeySet,
                giftwrapReadGated = dto.giftwrapReadGated,
                giftwrapAuthorCanRead = dto.giftwrapAuthorCanRead,
                giftwrapDeletionPrevented = dto.giftwrapDeletionPrevented,
                giftwrapKinds = dto.giftwrapKinds?.toSet()
            )
        } catch (_: Exception) {
            RuntimeSettingsPatch()
        }

        private val EMPTY = ByteArray(0)
        /**
         * Keeps only the low 16 bits, big-endian: kind 30023 = 0x7547 becomes [0x75, 0x47].
         */
        internal fun kindKey(kind: Int): ByteArray = byteArrayOf(((kind ushr 8) and 0xFF).toByte(), (kind and 0xFF).toByte())

        // Layout: [priority][tier bytes][NUL][reason bytes]
        internal fun encodeAssignment(a: AclAssignment): ByteArray {
            val tierBytes = a.tier.encodeToByteArray()
            // decodeAssignment treats the first NUL after the priority byte as the end of the tier
            // name, so a NUL inside the tier would split it. The reason may contain NUL because
            // decoding takes the rest of the value.
            require(tierBytes.none { it == 0.toByte() }) { "tier name must not contain NUL" }
            val reason = (a.reason ?: "").encodeToByteArray()
            val out = ByteArray(1 + tierBytes.size + 1 + reason.size)
            // The source priority takes one byte and serves as the sort key that deleteSourceRows
            // relies on. Example: priority 2, tier "gold", null reason gives [2, g, o, l, d, 0],
            // six bytes.
            out[0] = a.source.priority.toByte()
            tierBytes.copyInto(out, 1)
            out[1 + tierBytes.size] = 0
            // An empty or null reason leaves the value ending at the NUL separator.
            reason.copyInto(out, 2 + tierBytes.size)
            return out
        }

        internal fun decodeAssignment(value: ByteArray): AclAssignment? {
            if (value.isEmpty()) return null
            // An unknown priority byte makes the row undecodable, and loadAll drops it.
            val source = AclSource.fromPriority(value[0].toInt()) ?: return null
            // A value with no NUL after the priority byte is rejected.
            val nul = (1 until value.size).firstOrNull { value[it] == 0.toByte() } ?: return null
            val tier = value.decodeToString(1, nul)
            // For the six-byte "gold" example, nul is 5 and the reason starts at 6, which equals
            // the size, so the reason is null. A null reason and an empty reason therefore read
            // back the same way.
            return AclAssignment(source, tier, decodeReason(value, nul + 1))
        }

        private fun decodeReason(value: ByteArray, from: Int): String? =
            if (from >= value.size) null else value.decodeToString(from, value.size)
    }
}

/** Pubkey conversion at the boundary: the config/policy spec keeps a [PubKey]. */
private fun SpiderOwnerSpec.toDto() = SpiderOwnerDto(
    pubkey = pubkey.hex,
    replicas = replicas,
    kinds = kinds,
    notifications = notifications,
    excludes = excludes,
    followSetDtags = followSetDTags,
)
