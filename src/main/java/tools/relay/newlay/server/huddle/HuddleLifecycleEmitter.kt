package tools.relay.newlay.server.huddle

import tools.relay.newlay.core.log.Log
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.store.Store

/**
 * Huddle lifecycle-event emitter (kinds 48101/48102/48103).
 *
 * Signs each lifecycle event with the relay identity, tags it with the parent
 * channel (`h`) and the participant (`p`), and stores it. Storage failures are
 * logged, not thrown.
 */
class HuddleLifecycleEmitter(
    private val store: Store,
    private val identity: RelayIdentity,
    private val nowSecs: () -> Long,
    /** The current run's attach generation, stamped into each event payload. */
    val generation: String,
) {
    /** Emit a kind-48101 participant-joined lifecycle event for one admitted seat. */
    suspend fun participantJoined(
        backingChannelId: String,
        parentChannelId: String,
        participantPubkeyHex: String,
        rosterRevision: Long,
        admissionId: String,
    ) = emit(
        kind = 48101,
        backingChannelId = backingChannelId,
        parentChannelId = parentChannelId,
        participantPubkeyHex = participantPubkeyHex,
        rosterRevision = rosterRevision,
        admissionId = admissionId,
    )

    /** Emit a kind-48102 participant-left lifecycle event for one outgoing seat.
     *  `rosterRevision` / `admissionId` are left out of the payload when null. */
    suspend fun participantLeft(
        backingChannelId: String,
        parentChannelId: String,
        participantPubkeyHex: String,
        rosterRevision: Long?,
        admissionId: String?,
    ) = emit(
        kind = 48102,
        backingChannelId = backingChannelId,
        parentChannelId = parentChannelId,
        participantPubkeyHex = participantPubkeyHex,
        rosterRevision = rosterRevision,
        admissionId = admissionId,
    )

    /** Emit a kind-48103 huddle-ended lifecycle event for the last participant out. */
    suspend fun huddleEnded(
        backingChannelId: String,
        parentChannelId: String,
        lastParticipantPubkeyHex: String,
    ) = emit(
        kind = 48103,
        backingChannelId = backingChannelId,
        parentChannelId = parentChannelId,
        participantPubkeyHex = lastParticipantPubkeyHex,
        rosterRevision = null,
        admissionId = null,
    )

    /**
     * Shared builder for all three lifecycle kinds; parent channel and participant always go into
     * the `h` and `p` tags.
     */
    private suspend fun emit(
        kind: Int,
        backingChannelId: String,
        parentChannelId: String,
        participantPubkeyHex: String,
        rosterRevision: Long?,
        admissionId: String?,
    ) {
        // The optional roster revision and admission id are written only when present.
        val content = buildString {
            // The payload is built by string concatenation, so ids and generation are written
            // without JSON escaping and must not contain quotes or backslashes.
            append("""{"ephemeral_channel_id":"""").append(backingChannelId).append("\"")
            // The revision is appended as a bare JSON number, e.g. revision 7 gives
            // `,"roster_revision":7`.
            if (rosterRevision != null) append(""","roster_revision":""").append(rosterRevision)
            if (admissionId != null) append(""","admission_id":"""").append(admissionId).append("\"")
            // Generation is always the last field and closes the object, so the payload stays
            // valid JSON whichever optional fields were skipped.
            append(""","generation":"""").append(generation).append("\"}")
        }
        // Signing is inside the try too, so a signing failure is only logged, like a storage
        // failure.
        try {
            val ev = identity.signEvent(
                nowSecs(), kind,
                listOf(listOf("h", parentChannelId), listOf("p", participantPubkeyHex)),
                content,
            )
            store.storeEvent(ev)
        } catch (e: Exception) {
            // Any exception is swallowed here, so a failed emit never fails the admission or leave
            // that called it.
            Log.warn("huddle", "failed to store lifecycle kind $kind for $backingChannelId: ${e.message}")
        }
    }
}
