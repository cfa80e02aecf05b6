package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.policy.acl.AclAssignment
import tools.relay.newlay.policy.acl.AclMutation
import tools.relay.newlay.policy.acl.AclSource
import tools.relay.newlay.policy.acl.AclState
import tools.relay.newlay.policy.acl.EventStatus
import tools.relay.newlay.policy.acl.MetaField
import tools.relay.newlay.server.AclPersistenceLmdb

/**
 * ACL state as stored in a backup: pubkey assignments, event statuses, blocked IPs, allowed kinds,
 * relay metadata, source membership, the runtime tier set, and the runtime settings document.
 *
 * Every field has a default so a dump missing a table still parses.
 */
@Serializable
internal class AclDumpDto(
    val assignments: List<AclPubkeyDto> = emptyList(),
    val eventStatuses: List<EventStatusDto> = emptyList(),
    val blockedIps: List<IpBlockDto> = emptyList(),
    val allowedKinds: List<Int> = emptyList(),
    val name: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val sourceMembers: List<SourceMembersDto> = emptyList(),
    val tiers: List<NamedTierDto> = emptyList(),
    val settings: JsonObject? = null,
) {
    /**
     * Builds the mutation list that replays this dump into a target state, tiers first. Rows that
     * cannot be decoded (undecodable tier, bad hex id / pubkey, unknown source) are skipped and
     * recorded in [warnings].
     */
    fun toMutations(warnings: MutableList<String>): List<AclMutation> = buildList {
        // Tiers are emitted before assignments so that replayed assignments can refer to runtime
        // tiers already put into the target state.
        for (named in tiers) {
            // The tier JSON is re-serialized into the same byte form the persistence layer
            // decodes, so a dumped tier goes through the same decoder as a stored one; a null
            // result skips only that tier.
            val tier = AclPersistenceLmdb.decodeTier(named.name, named.tier.toString().encodeToByteArray())
            if (tier == null) {
                warnings.add("acl: skipped undecodable tier '${named.name}'")
                continue
            }
            add(AclMutation.PutTier(tier))
        }
        for (named in assignments) {
            // A pubkey must be strict hex decoding to exactly 32 bytes; a shorter or longer value,
            // e.g. 31 bytes, is treated as bad and skips the whole row.
            val pubkey = named.pubkey.hexToBytesStrict()?.takeIf { it.size == 32 }?.let { PubKey(it) }
            if (pubkey == null) {
                warnings.add("acl: skipped assignment with bad pubkey '${named.pubkey}'")
                continue
            }
            // A bad pubkey drops all of its assignments, while an unknown source drops only that
            // one assignment and keeps the others for the same key.
            for (a in named.assignments) {
                // The dump stores the source as its priority number, matching what from writes
                // with it.source.priority.
                val source = AclSource.fromPriority(a.source)
                if (source == null) {
                    warnings.add("acl: skipped assignment with unknown source ${a.source} for ${named.pubkey}")
                    continue
                }
                add(AclMutation.PutAssignment(pubkey, AclAssignment(source, a.tier, a.reason)))
            }
        }
        for (named in eventStatuses) {
            val id = named.id.hexToBytesStrict()?.takeIf { it.size == 32 }?.let { EventId(it) }
            if (id == null) {
                warnings.add("acl: skipped event status with bad id '${named.id}'")
                continue
            }
            add(AclMutation.PutEventStatus(id, EventStatus(named.banned, named.reason)))
        }
        // IP blocks and allowed kinds carry no validation here and are replayed unchanged.
        for (named in blockedIps) add(AclMutation.PutIpBlock(named.ip, named.reason))
        for (kind in allowedKinds) add(AclMutation.PutAllowedKind(kind))
        // Meta fields are emitted only when present, so a dump without a name leaves the target's
        // name untouched.
        if (name != null) add(AclMutation.PutMeta(MetaField.NAME, name))
        if (description != null) add(AclMutation.PutMeta(MetaField.DESCRIPTION, description))
        if (icon != null) add(AclMutation.PutMeta(MetaField.ICON, icon))
        for (group in sourceMembers) {
            for (hex in group.pubkeys) {
                // Each member pubkey is checked on its own, so one bad entry skips only that
                // member and not the rest of the group.
                val pubkey = hex.hexToBytesStrict()?.takeIf { it.size == 32 }?.let { PubKey(it) }
                if (pubkey == null) {
                    warnings.add("acl: skipped source member with bad pubkey '$hex'")
                    continue
                }
                add(AclMutation.PutSourceMember(group.tag, pubkey))
            }
        }
        // Settings are decoded without a null check, unlike tiers; whatever decodeSettings returns
        // for this document is replayed as is.
        if (settings != null) {
            add(
                AclMutation.PutRuntimeSettings(
                    AclPersistenceLmdb.decodeSettings(settings.toString().encodeToByteArray()),
                ),
            )
        }
    }

    companion object {
        /**
         * Every collection is sorted by key (hex for pubkeys and event ids), so the same state
         * always yields the same dump regardless of map iteration order.
         */
        fun from(state: AclState): AclDumpDto = AclDumpDto(
            assignments = state.assignments.entries
                .sortedBy { it.key.hex }
                .map { (pubkey, list) ->
                    AclPubkeyDto(
                        pubkey = pubkey.hex,
                        assignments = list.map { AclAssignmentDto(it.source.priority, it.tier, it.reason) },
                    )
                },
            eventStatuses = state.eventStatuses.entries
                .sortedBy { it.key.hex }
                .map { (id, status) -> EventStatusDto(id.hex, status.banned, status.reason) },
            blockedIps = state.blockedIps.entries
                .sortedBy { it.key }
                .map { (ip, reason) -> IpBlockDto(ip, reason) },
            allowedKinds = state.allowedKinds.sorted(),
            name = state.meta.name,
            description = state.meta.description,
            icon = state.meta.icon,
            sourceMembers = state.sourceMembers.entries
                .sortedBy { it.key }
                .map { (tag, pubkeys) -> SourceMembersDto(tag, pubkeys.map { it.hex }.sorted()) },
            tiers = state.runtimeTiers.entries
                .sortedBy { it.key }
                .map { (name, tier) ->
                    NamedTierDto(
                        name = name,
                        tier = backupJson.parseToJsonElement(
                            AclPersistenceLmdb.encodeTier(tier).decodeToString(),
                        ).jsonObject,
                    )
                },
            settings = backupJson.parseToJsonElement(
                AclPersistenceLmdb.encodeSettings(state.runtimeSettings).decodeToString(),
            ).jsonObject,
        )
    }
}
