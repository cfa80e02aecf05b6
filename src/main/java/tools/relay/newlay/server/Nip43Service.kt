package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.policy.acl.AclSource
import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.store.Store

/**
 * The relay-side **NIP-43** membership service: invite links and kind-**8000/8001** add/remove
 * audit events.
 *
 * Collaborators are injected rather than borrowed from globals: the [RelayIdentity] signs the
 * events this service authors, the [PolicyActor] grants and revokes the `nip-43` tier, and the
 * [Store] is where a published member-list event becomes ordinary stored data.
 *
 * The published member list comes from [memberEnumeration] when one is supplied (e.g. the docket);
 * otherwise it is built from the NIP-43-sourced grants. A member's written **role** resolves
 * through [roleOf].
 *
 * **Relay-authored events are not submitted.** NIP-43 §4.4–4.7 are kinds the relay mints and a
 * client never authors, so a client `EVENT` carrying one is rejected (see [isRelayAuthoredKind]):
 * "The relay MUST reject the events which are signed by end-users and having kinds listed in
 * sections 4.4 to 4.7."
 *
 * @param identity       signs kinds `13534`/`8000`/`8001`/`28935`.
 * @param actor          grants/revokes the [memberTier] tier, source-tracked as [AclSource.NIP43].
 * @param memberTier     the tier for an invite-admitted member. It is orthogonal to the member's
 *                       *role*.
 */
class Nip43Service(
    private val identity: RelayIdentity,
    private val actor: PolicyActor,
    private val store: Store,
    private val memberTier: String,
    private val nowMillis: () -> Long = ::currentWallclockMillis,
    /** The member's role for the `member` tag, given their pubkey. Defaults to the base "member" role. */
    private val roleOf: (PubKey) -> String = { "member" },
    /** When set, the member set to publish, used instead of the NIP-43-sourced grants. */
    private val memberEnumeration: (() -> Set<PubKey>)? = null,
    /** Run after a member is admitted. */
    private val onMemberAdmitted: suspend () -> Unit = {},
) {

    /** The result of a NIP-43 interaction: a human-readable `OK` payload or a rejection. */
    sealed class Outcome {
        /** Success — the `OK` message text. */
        class Ok(val message: String) : Outcome()

        /** Rejection — the `OK` message text, prefixed `restricted:`. */
        class Rejected(val message: String) : Outcome()

        /** The pubkey was already a member; no tier was granted again. */
        object AlreadyMember : Outcome()
    }

    /** The relay identity pubkey. */
    val identityPubkey: PubKey get() = identity.pubkey

    /** The welcome URL returned in join and leave `OK` messages. When unset, "this relay" is used. */
    var welcomeUrlOverride: String? = null

    /** Whether [kind] is a relay-authored NIP-43 kind that a client may not submit (§4.4–4.7). */
    fun isRelayAuthoredKind(kind: Int): Boolean = kind in RELAY_AUTHORED_KINDS

    /** §5.2 join. Validates the `-` tag and `created_at` tolerance; if the pubkey is already a member
     * the invite is still redeemed and [Outcome.AlreadyMember] is returned; otherwise redeems the
     * invite and, on a live redemption, admits the member via [admitMember].
     *
     * [redeemClaim] redeems the raw invite `claim`, returning `true` if it was fresh and live.
     */
    suspend fun handleJoin(event: Event, redeemClaim: suspend (String) -> Boolean): Outcome {
        validateEnvelope(event)?.let { return it }
        val claim =
            event.firstTagValue("claim")
                ?: return Outcome.Rejected("restricted: a join request must carry a claim tag")

        // Already-member short-circuit: the claim is consumed, but the member is not admitted again.
        if (actor.listPubkeysBySource(AclSource.NIP43).any { it == event.pubkey }) {
            // The result is discarded, so a used or expired claim still returns AlreadyMember. A
            // live claim is spent here without granting anything again.
            redeemClaim(claim) // consume-but-ignore
            return Outcome.AlreadyMember
        }

        // The already-member check runs before redemption, so this path is reached only by a
        // pubkey without a NIP-43-sourced grant.
        if (!redeemClaim(claim)) {
            return Outcome.Rejected("restricted: that is an invalid or expired invite code.")
        }

        admitMember(event.pubkey)

        return Outcome.Ok("info: welcome to ${welcomeUrl()}")
    }

    /**
     * Admits [pubkey] into the relay: grants the [memberTier] tier (source-tracked as
     * [AclSource.NIP43]), regenerates the kind-`13534` member set, publishes kind `8000`, and then
     * runs [onMemberAdmitted].
     */
    internal suspend fun admitMember(pubkey: PubKey) {
        // The grant comes first so that regenerateMemberList, when no memberEnumeration is
        // supplied, already lists the new member in kind 13534.
        actor.assignTier(pubkey, memberTier, AclSource.NIP43, reason = "nip-43 join")
        regenerateMemberList()
        // The kind 8000 event is stored after the member set, so its created_at may equal the
        // member set's second but never exceed the wall clock.
        publishAudit(KIND_ADD_MEMBER, pubkey)
        onMemberAdmitted()
    }

    /** Leave: removes the caller's `nip-43` grant and (re)publishes kinds `13534` + `8001`. */
    suspend fun handleLeave(event: Event): Outcome {
        validateEnvelope(event)?.let { return it }
        // Unassign and republish unconditionally, whether or not the caller was a member.
        actor.unassignTier(event.pubkey, AclSource.NIP43)
        regenerateMemberList()
        publishAudit(KIND_REMOVE_MEMBER, event.pubkey)
        return Outcome.Ok("info: you have left ${welcomeUrl()}")
    }

    /**
     * Mints an invite: obtains a fresh `claim` from [mintClaim] and returns the signed **public**
     * template (kind `28935`, empty `content`, `["-"]`, `["claim", <claim>]`).
     */
    suspend fun mintInvite(mintClaim: suspend () -> String): Event {
        val claim = mintClaim()
        return identity.signEvent(
            createdAt = nowSeconds(),
            kind = KIND_INVITE,
            tags = listOf(listOf("-"), listOf("claim", claim)),
            content = "",
        )
    }

    /**
     * Recomputes and stores the kind-`13534` member-set event. The same recompute runs after every
     * join/leave.
     */
    suspend fun reconcile() = regenerateMemberList()

    /** (Re)builds kind `13534` (§4.4) from the current member set and stores it. */
    internal suspend fun regenerateMemberList() {
        // memberEnumeration, when set, fully replaces the grant lookup. A NIP-43 grant missing
        // from it is not published, even right after admitMember.
        val members = (memberEnumeration?.invoke() ?: actor.listPubkeysBySource(AclSource.NIP43))
        // One extra slot is reserved for the leading "-" tag.
        val tags = ArrayList<List<String>>(members.size + 1)
        tags.add(listOf("-")) // NIP-70 protected tag
        for (pubkey in members) {
            // roleOf runs once per member on each regeneration. An empty member set yields a list
            // holding only the "-" tag.
            tags.add(listOf("member", pubkey.hex, roleOf(pubkey)))
        }
        // created_at must be strictly later than the prior member-set, so bump past the last one we
        // minted whenever the wall clock hasn't advanced a full second.
        val event =
            identity.signEvent(
                createdAt = memberListClock(),
                kind = KIND_MEMBER_LIST,
                tags = tags,
                content = "",
            )
        // A member-set event from this service always has a later created_at than the last one it
        // minted, which lets the stored copy be superseded.
        store.storeEvent(event)
    }

    /** A strictly-increasing `created_at` for the next relay-authored member-set event (see
     * [regenerateMemberList]): never behind the wall clock, never equal to (or behind) the last one. */
    private var lastMemberListCreatedAt: Long = Long.MIN_VALUE

    private fun memberListClock(): Long {
        // The first call yields the wall-clock second, because Long.MIN_VALUE + 1 is below any
        // real time. Two regenerations within one second give, e.g., 1000 then 1001, and a third
        // in the same second gives 1002. A later clock reading of 1005 jumps straight to 1005.
        lastMemberListCreatedAt = maxOf(nowSeconds(), lastMemberListCreatedAt + 1)
        return lastMemberListCreatedAt
    }

    /** Builds + signs + stores a §4.6/§4.7 audit event. `content` is the §4.8 reason, omitted (empty). */
    internal suspend fun publishAudit(kind: Int, member: PubKey) {
        // Audit events use the plain wall clock, not memberListClock, so two audits in the same
        // second share a created_at.
        val event =
            identity.signEvent(
                createdAt = nowSeconds(),
                kind = kind,
                tags = listOf(listOf("-"), listOf("p", member.hex)),
                content = "",
            )
        store.storeEvent(event)
    }

    /** Validates the NIP-70 `-` tag and the `created_at` tolerance shared by join and leave (§4.5). */
    private fun validateEnvelope(event: Event): Outcome.Rejected? {
        if (!event.isProtected) {
            return Outcome.Rejected("restricted: NIP-43 requests must carry a NIP-70 \"-\" tag")
        }
        // Integer division truncates, so 1_999 ms gives second 1.
        val nowSecs = nowMillis() / 1000L
        val delta = event.createdAt - nowSecs
        // The bounds are inclusive: with now at 10_000, created_at from 9_700 through 10_300
        // passes.
        if (delta < -CREATED_AT_WINDOW_SECS || delta > CREATED_AT_WINDOW_SECS) {
            return Outcome.Rejected("restricted: created_at is outside the accepted window")
        }
        return null
    }

    // welcomeUrlOverride is read at reply time, so setting it affects later join and leave
    // messages.
    private fun welcomeUrl(): String = welcomeUrlOverride ?: "this relay"

    private fun nowSeconds(): Long = nowMillis() / 1000L

    companion object {
        /** NIP-43 kind numbers. */
        const val KIND_INVITE: Int = 28935
        /**
         * KIND_JOIN and KIND_LEAVE are client-authored, so they are left out of
         * RELAY_AUTHORED_KINDS.
         */
        const val KIND_JOIN: Int = 28934
        const val KIND_LEAVE: Int = 28936
        const val KIND_MEMBER_LIST: Int = 13534
        const val KIND_ADD_MEMBER: Int = 8000
        const val KIND_REMOVE_MEMBER: Int = 8001
        /**
         * This kind is rejected from clients, yet this service never signs one.
         */
        const val KIND_ROLE_DEF: Int = 33534

        /** §4.5: the accepted window for a join/leave's `created_at`. */
        const val CREATED_AT_WINDOW_SECS: Long = 300

        /** The relay-authored kinds a client may not submit (§4.4–4.7). */
        val RELAY_AUTHORED_KINDS =
            setOf(KIND_MEMBER_LIST, KIND_ROLE_DEF, KIND_ADD_MEMBER, KIND_REMOVE_MEMBER)
    }
}
