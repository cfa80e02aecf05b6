/*
 * Handles requests to archive or unarchive an identity. It validates the request tags and
 * freshness, then works out who consents to the change. Under a mutex it writes the archived set
 * to the store, updates the in-memory copy, and publishes a signed delta event and a signed full
 * snapshot. The request event itself is stored last, outside the lock. The in-memory `archived`
 * set mirrors the `archivedIdentity` database, and `reconcile` rebuilds it from that database.
 */
package tools.relay.newlay.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.RejectPrefix
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.buzz.ArchivedIdentityCodec
import tools.relay.newlay.store.buzz.BuzzDatabases

/**
 * Handles archive / unarchive requests for identities.
 *
 * Keeps the `archived_identity` entries and publishes the `kind 13535`
 * snapshot of all archived identities after every change.
 */
class IdentityArchiveService(
    private val identity: RelayIdentity,
    private val store: Store,
    private val dbs: BuzzDatabases,
    private val query: EventQuery,
    private val directory: RelayMemberDirectory?,
    private val nowMillis: () -> Long = ::currentWallclockMillis,
) : CommandHandler {
    /**
     * Serializes the check-then-write in `handle` and the reload in `reconcile`, so two requests
     * cannot both see the same old state.
     */
    private val mutex = Mutex()
    /** Loaded at construction; replaced wholesale while holding [mutex]. */
    @Volatile private var archived: Set<PubKey> = loadArchived()
    /**
     * Starts at Long.MIN_VALUE so the first snapshot simply takes the wall-clock seconds;
     * MIN_VALUE + 1 cannot overflow.
     */
    private var lastSnapshotCreatedAt = Long.MIN_VALUE

    /**
     * Reads every key of the archived-identity table in one read transaction and ignores the
     * stored values.
     */
    private fun loadArchived(): Set<PubKey> {
        val out = HashSet<PubKey>()
        store.read { txn ->
            txn.forEachFrom(dbs.archivedIdentity) { key, _ ->
                // Only 32-byte keys are valid pubkeys.
                if (key.size == 32) out.add(PubKey(key.copyOf()))
                true
            }
        }
        return out
    }

    /**
     * Reloads from the store and republishes the snapshot while holding the same lock as `handle`,
     * so the two cannot interleave.
     */
    suspend fun reconcile() = mutex.withLock {
        archived = loadArchived()
        regenerateSnapshot()
    }

    override fun routes(event: Event): Boolean =
        event.kind == KIND_ARCHIVE_REQUEST || event.kind == KIND_UNARCHIVE_REQUEST

    override suspend fun handle(event: Event, ctx: ConnectionContext): CommandOutcome {
        // Counts only non-empty tags whose name is "-"; zero or two such tags are both rejected.
        val protectedMarkers = event.tags.count { it.isNotEmpty() && it[0] == "-" }
        if (protectedMarkers != 1) return invalid("exactly one NIP-70 \"-\" tag is required")
        // A "p" tag with no value is not counted, so it neither satisfies nor breaks the
        // one-target rule.
        val targets = event.tags.filter { it.size >= 2 && it[0] == "p" }
        if (targets.size != 1) return invalid("exactly one p tag is required")
        // Lowercasing first means uppercase hex is accepted and stored in one canonical form.
        val target = PubKey.parse(targets[0][1].lowercase()) ?: return invalid("p tag must be a 64-hex pubkey")

        // Only archive requests read "replaced-by"; on an unarchive request the tag is ignored and
        // no delta carries it.
        var successor: String? = null
        if (event.kind == KIND_ARCHIVE_REQUEST) {
            event.firstTagValue("replaced-by")?.let { raw ->
                successor = raw.lowercase()
                val parsed = PubKey.parse(successor!!) ?: return invalid("replaced-by must be a 64-hex pubkey")
                if (parsed == target) return invalid("replaced-by must differ from the target")
            }
        }

        // Integer division truncates, so 5_999 ms becomes 5 s.
        val now = nowMillis() / 1000L
        if (!CommandFreshness.isFresh(event, now)) return invalid("event timestamp out of range")

        // Consent is resolved before the lock is taken; a Rejected result returns its specific
        // reason, while NoPath becomes a generic restricted rejection.
        val consent = when (val resolved = resolveConsent(event, target)) {
            is ConsentResult.Accepted -> resolved.consent
            is ConsentResult.Rejected -> return resolved.outcome
            ConsentResult.NoPath -> return restricted("not authorized to archive this identity")
        }

        mutex.withLock {
            val targetArchived = event.kind == KIND_ARCHIVE_REQUEST
            // Already in the requested state: nothing to change, the request is still stored.
            if (targetArchived == (target in archived)) return@withLock
            // The store is written first, and memory changes only when the write did not fail, so
            // the set is never ahead of the database.
            val write = store.execute { txn ->
                if (targetArchived) {
                    txn.put(dbs.archivedIdentity, target.bytes, ArchivedIdentityCodec.encode(now))
                } else {
                    txn.delete(dbs.archivedIdentity, target.bytes)
                }
            }
            if (write is WriteResult.Failed) {
                return CommandOutcome.Rejected(RejectPrefix.Error.format("could not persist archive state"))
            }
            // Assigns a new immutable set, so unlocked readers of the volatile field see either
            // the old set or the new one.
            archived = if (targetArchived) archived + target else archived - target
            publishDelta(event, target, consent, successor)
            regenerateSnapshot()
        }
        store.storeEvent(event)
        return CommandOutcome.Ok("")
    }

    /**
     * Checks consent in order: signer is the target, signer is a moderator, an auth tag on the
     * request, then an auth tag on the target's kind-0 profile.
     */
    private fun resolveConsent(event: Event, target: PubKey): ConsentResult {
        if (event.pubkey == target) return accepted("self", target.hex)
        if (directory?.isModerator(event.pubkey) == true) return accepted("admin", event.pubkey.hex)

        val tags = event.tags.filter { it.isNotEmpty() && it[0] == "auth" }
        if (tags.isNotEmpty()) {
            // Once any auth tag is present, a malformed one rejects the request outright instead
            // of falling back to the profile path.
            if (tags.size != 1 || tags[0].size != 4) return ConsentResult.Rejected(invalid("exactly one 4-element auth tag is required"))
            val owner = tags[0][1].lowercase()
            val conditions = tags[0][2]
            val signature = tags[0][3].lowercase()
            if (owner != event.pubkey.hex) return ConsentResult.Rejected(restricted("auth owner must equal the request signer"))
            val clauses = NipOa.parseConditions(conditions) ?: return ConsentResult.Rejected(invalid("malformed auth conditions"))
            if (!NipOa.verifyAuthSignature(owner, conditions, signature, target.hex)) {
                return ConsentResult.Rejected(restricted("invalid owner attestation signature"))
            }
            // Kind clauses always pass; time bounds are strict, so CreatedAfter 100 needs
            // createdAt of at least 101.
            val ok = clauses.all { clause ->
                when (clause) {
                    is NipOa.Clause.Kind -> true
                    is NipOa.Clause.CreatedAfter -> event.createdAt > clause.t
                    is NipOa.Clause.CreatedBefore -> event.createdAt < clause.t
                }
            }
            return if (ok) accepted("owner", owner) else ConsentResult.Rejected(restricted("owner attestation time bound violated"))
        }

        // Every failure on the profile path yields NoPath rather than a detailed reason; its
        // conditions must parse, but their clauses are not evaluated.
        val profile = query.query(listOf(
            Filter(authors = listOf(target), kinds = listOf(0), limit = 1),
        )).firstOrNull() ?: return ConsentResult.NoPath
        val profileTags = profile.tags.filter { it.isNotEmpty() && it[0] == "auth" }
        if (profileTags.size != 1 || profileTags[0].size != 4) return ConsentResult.NoPath
        val owner = profileTags[0][1].lowercase()
        if (owner != event.pubkey.hex) return ConsentResult.NoPath
        if (NipOa.parseConditions(profileTags[0][2]) == null) return ConsentResult.NoPath
        val signature = profileTags[0][3].lowercase()
        return if (NipOa.verifyAuthSignature(owner, profileTags[0][2], signature, target.hex)) {
            accepted("owner", owner, proofProfileId = profile.id)
        } else {
            ConsentResult.NoPath
        }
    }

    /**
     * Records the consent path ("self", "admin" or "owner"), the acting key's hex, and the profile
     * event used as proof, if any.
     */
    private class Consent(
        val path: String,
        val actorHex: String,
        val proofProfileId: EventId?,
    )

    /**
     * Accepted carries consent, Rejected carries a ready outcome, and NoPath means no route to
     * authorization was found.
     */
    private sealed class ConsentResult {
        class Accepted(val consent: Consent) : ConsentResult()
        class Rejected(val outcome: CommandOutcome.Rejected) : ConsentResult()
        data object NoPath : ConsentResult()
    }

    private fun accepted(path: String, actorHex: String, proofProfileId: EventId? = null): ConsentResult =
        ConsentResult.Accepted(Consent(path, actorHex, proofProfileId))

    /**
     * Signs a kind 8002 or 8003 event that references the target, the consent and the request, and
     * reuses the request's content.
     */
    private suspend fun publishDelta(request: Event, target: PubKey, consent: Consent, successor: String?) {
        val kind = if (request.kind == KIND_ARCHIVE_REQUEST) KIND_ARCHIVED else KIND_UNARCHIVED
        val tags = buildList {
            add(listOf("-"))
            add(listOf("p", target.hex))
            add(listOf("consent", consent.path, consent.actorHex))
            add(listOf("e", request.id.hex))
            // This is a proof reference to the profile event, with an empty relay hint and the
            // marker "proof".
            consent.proofProfileId?.let { add(listOf("e", it.hex, "", "proof", target.hex)) }
            request.firstTagValue("reason")?.let { add(listOf("reason", it)) }
            if (kind == KIND_ARCHIVED) successor?.let { add(listOf("replaced-by", it)) }
        }
        store.storeEvent(identity.signEvent(nowMillis() / 1000L, kind, tags, request.content))
    }

    /**
     * Sorting by hex gives a deterministic tag order; with nothing archived, the snapshot carries
     * only the "-" tag.
     */
    private suspend fun regenerateSnapshot() {
        val tags = buildList {
            add(listOf("-"))
            for (pubkey in archived.sortedBy { it.hex }) add(listOf("p", pubkey.hex))
        }
        store.storeEvent(identity.signEvent(snapshotClock(), KIND_SNAPSHOT, tags, ""))
    }

    private fun snapshotClock(): Long {
        // Keeps snapshot created_at strictly increasing. For example, if the last value was 100
        // and the clock now reads 100, the new value is 101, so a newer snapshot never ties with
        // an older one.
        lastSnapshotCreatedAt = maxOf(nowMillis() / 1000L, lastSnapshotCreatedAt + 1)
        return lastSnapshotCreatedAt
    }

    private fun invalid(message: String) = CommandOutcome.Rejected(RejectPrefix.Invalid.format(message))
    private fun restricted(message: String) = CommandOutcome.Rejected(RejectPrefix.Restricted.format(message))

    companion object {
        // Request kinds 9035 and 9036 are routed here; 8002, 8003 and 13535 are the kinds this
        // class signs.
        const val KIND_ARCHIVE_REQUEST = 9035
        const val KIND_ARCHIVED        = 8002
        const val KIND_UNARCHIVE_REQUEST = 9036
        const val KIND_UNARCHIVED      = 8003
        const val KIND_SNAPSHOT        = 13535
    }
}
