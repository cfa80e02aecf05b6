package tools.relay.newlay.policy.acl

import kotlinx.coroutines.CompletableDeferred

import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.RuntimeSettings
import tools.relay.newlay.policy.Tier

/**
 * The command algebra of [AclStore].
 *
 * Every command carries a fresh [CompletableDeferred] that the supervisor completes
 * with the command's result, or completes exceptionally through [fail].
 */
public sealed class AclCommand {

    /** Completed by the supervisor with the command's result value; completed
     *  exceptionally on failure - see [fail]. */
    internal abstract val reply: CompletableDeferred<*>

    /**
     * Completes [reply] exceptionally so the suspended caller resumes with [cause].
     */
    internal fun fail(cause: Throwable) {
        // The cast is needed because reply is typed CompletableDeferred<*>, which accepts no
        // exception call through the star projection; completing exceptionally never writes a
        // value, so the cast cannot put a wrong-typed result into the deferred.
        @Suppress("UNCHECKED_CAST")
        (reply as CompletableDeferred<Any>).completeExceptionally(cause)
    }

    public class AllowPubkey(val pubkey: PubKey, val reason: String?) : AclCommand() {
        /**
         * Each instance creates its own deferred at construction, so a command object answers
         * exactly one caller and must not be resubmitted once its reply has completed.
         */
        override val reply = CompletableDeferred<Unit>()
    }

    public class UnallowPubkey(val pubkey: PubKey) : AclCommand() {
        override val reply = CompletableDeferred<Unit>()
    }

    public class AllowKind(val kind: Int) : AclCommand() {
        override val reply = CompletableDeferred<Unit>()
    }

    public class DisallowKind(val kind: Int) : AclCommand() {
        override val reply = CompletableDeferred<Unit>()
    }

    public class AllowEvent(val id: EventId, val reason: String?) : AclCommand() {
        override val reply = CompletableDeferred<Unit>()
    }

    public class BanEvent(val id: EventId, val reason: String?) : AclCommand() {
        override val reply = CompletableDeferred<Unit>()
    }

    public class BanPubkey(val pubkey: PubKey, val reason: String?) : AclCommand() {
        override val reply = CompletableDeferred<Unit>()
    }

    public class UnbanPubkey(val pubkey: PubKey) : AclCommand() {
        override val reply = CompletableDeferred<Unit>()
    }

    public class BlockIp(val ip: String, val reason: String?) : AclCommand() {
        override val reply = CompletableDeferred<Unit>()
    }

    public class UnblockIp(val ip: String) : AclCommand() {
        override val reply = CompletableDeferred<Unit>()
    }

    public class SetRelayMeta(val field: MetaField, val value: String) : AclCommand() {
        override val reply = CompletableDeferred<Unit>()
    }

    /**
     * Writes a full tier definition by name.
     *
     * [mustExist] and [mustBeNew] select a conditional write: [mustExist] requires the
     * tier to be present already, [mustBeNew] requires it to be absent.
     */
    public class PutTier(
        val tier: Tier,
        val mustExist: Boolean,
        val mustBeNew: Boolean,
    ) : AclCommand() {
        /**
         * mustExist and mustBeNew are both plain flags, so nothing here stops a caller from
         * setting both, which would ask for a tier that is present and absent at once.
         */
        override val reply = CompletableDeferred<Unit>()
    }

    public class DeleteTier(val name: String) : AclCommand() {
        override val reply = CompletableDeferred<Unit>()
    }

    /** Re-derives the membership of managed list [ruleId]; [listCreatedAt] is the
     *  accepted list snapshot's `created_at`. */
    public class RecomputeRule(val ruleId: String, val listCreatedAt: Long) : AclCommand() {
        /**
         * listCreatedAt travels with the rule id so the re-derivation is tied to one accepted
         * snapshot rather than to whatever list is newest when the command runs.
         */
        override val reply = CompletableDeferred<Unit>()
    }

    public class ListAllowedPubkeys : AclCommand() {
        /**
         * List commands reply with a list value, so an empty store completes the reply with an
         * empty list rather than leaving it pending.
         */
        override val reply = CompletableDeferred<List<PubkeyEntry>>()
    }

    public class ListBannedPubkeys : AclCommand() {
        override val reply = CompletableDeferred<List<PubkeyEntry>>()
    }

    public class ListAllowedKinds : AclCommand() {
        override val reply = CompletableDeferred<List<Int>>()
    }

    public class ListBannedEvents : AclCommand() {
        override val reply = CompletableDeferred<List<EventEntry>>()
    }

    public class ListBlockedIps : AclCommand() {
        override val reply = CompletableDeferred<List<IpEntry>>()
    }

    /** Every tier definition. */
    public class ListTiers : AclCommand() {
        /**
         * The reply type is the full Tier, so callers get whole definitions, not only names.
         */
        override val reply = CompletableDeferred<List<Tier>>()
    }

    /**
     * Assigns [tier] to [pubkey] from [source].
     */
    public class AssignTier(
        val pubkey: PubKey,
        val tier: String,
        val source: AclSource,
        val reason: String?,
    ) : AclCommand() {
        /**
         * The tier is given by name as a String; this command does not hold a Tier, so it carries
         * no proof that the name is defined.
         */
        override val reply = CompletableDeferred<Unit>()
    }

    /**
     * Removes the assignment of [pubkey] made by [source].
     */
    public class UnassignTier(val pubkey: PubKey, val source: AclSource) : AclCommand() {
        /**
         * The removal key is the pubkey together with the source, so one source can drop its
         * assignment without touching assignments that other sources made for the same pubkey.
         */
        override val reply = CompletableDeferred<Unit>()
    }

    /** Every assignment, across every source. */
    public class ListAssignments : AclCommand() {
        override val reply =
            CompletableDeferred<List<tools.relay.newlay.policy.acl.AssignmentEntry>>()
    }

    /** Pubkeys with an assignment at [tier]. */
    public class ListPubkeysByTier(val tier: String) : AclCommand() {
        override val reply =
            CompletableDeferred<List<PubKey>>()
    }

    /** Pubkeys with an assignment made by [source]. */
    public class ListPubkeysBySource(val source: AclSource) : AclCommand() {
        override val reply =
            CompletableDeferred<List<PubKey>>()
    }

    /** The current [RuntimeSettings]. */
    public class GetRuntimeSettings : AclCommand() {
        /**
         * Unlike the patch command, this replies with the whole settings value.
         */
        override val reply = CompletableDeferred<RuntimeSettings>()
    }

    /**
     * Applies [patch] to the runtime settings.
     */
    public class PatchRuntimeSettings(
        val patch: tools.relay.newlay.policy.acl.RuntimeSettingsPatch,
    ) : AclCommand() {
        /**
         * Only the patch is carried, so fields the patch leaves out are not part of this command.
         */
        override val reply = CompletableDeferred<Unit>()
    }
}
