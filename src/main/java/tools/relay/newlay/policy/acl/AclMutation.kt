package tools.relay.newlay.policy.acl

import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.Tier

/**
 * A single ACL change.
 */
public sealed class AclMutation {
    /**
     * Kind entries carry no reason, unlike IP blocks and event statuses.
     */
    public class PutAllowedKind(val kind: Int) : AclMutation()
    public class PutEventStatus(
        val id: EventId,
        val status: EventStatus,
    ) : AclMutation()
    public class RemoveAllowedKind(val kind: Int) : AclMutation()
    public class RemoveEventStatus(val id: EventId) : AclMutation()
    /**
     * The IP is stored as the given String, so two spellings of one address count as separate
     * keys.
     */
    public class PutIpBlock(val ip: String, val reason: String?) : AclMutation()
    public class RemoveIpBlock(val ip: String) : AclMutation()
    /**
     * Writes a single relay-metadata field.
     */
    public class PutMeta(val field: MetaField, val value: String) : AclMutation()

    /**
     * The whole tier is written; the mustExist and mustBeNew checks of the command are not carried
     * into this mutation.
     */
    public class PutTier(val tier: Tier) : AclMutation()

    /** Removes a tier definition by name. */
    public class RemoveTier(val name: String) : AclMutation()

    /**
     * Writes the [assignment] of [pubkey].
     */
    public class PutAssignment(
        val pubkey: PubKey,
        val assignment: tools.relay.newlay.policy.acl.AclAssignment,
    ) : AclMutation()

    /** Removes the assignment matching both [pubkey] and [source]. */
    public class RemoveAssignment(
        val pubkey: PubKey,
        val source: tools.relay.newlay.policy.acl.AclSource,
    ) : AclMutation()

    /**
     * Adds [pubkey] to the member set of the source tagged [sourceTag].
     */
    public class PutSourceMember(
        val sourceTag: String,
        val pubkey: PubKey,
    ) : AclMutation()

    /** Removes [pubkey] from the member set of the source tagged [sourceTag]. */
    public class RemoveSourceMember(
        val sourceTag: String,
        val pubkey: PubKey,
    ) : AclMutation()

    /**
     * Writes a runtime-settings patch.
     */
    public class PutRuntimeSettings(
        val patch: tools.relay.newlay.policy.acl.RuntimeSettingsPatch,
    ) : AclMutation()

    /**
     * Writes a tier reset token.
     */
    public class PutTierResetToken(
        val token: String,
    ) : AclMutation()
}
