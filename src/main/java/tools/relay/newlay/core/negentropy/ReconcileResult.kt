package tools.relay.newlay.core.negentropy

import tools.relay.newlay.core.EventId

/** The outcome of a single [Negentropy.reconcile] call. */
sealed class ReconcileResult {
    /**
     * A successful round. [response] is `null` only when this session is the initiator and
     * there is nothing left to send.
     * [haveIds] / [needIds] hold the IDs found in this round.
     */
    data class Ok(
        val response: ByteArray?,
        val haveIds: List<EventId>,
        val needIds: List<EventId>,
    ) : ReconcileResult() {
        override fun equals(other: Any?) = other is Ok &&
            response.contentEquals(other.response) &&
            haveIds == other.haveIds &&
            needIds == other.needIds

        /**
         * Byte arrays need content-based hashing to stay consistent with the equals override
         * above.
         */
        override fun hashCode() = response.contentHashCode() * 31 + haveIds.hashCode() * 7 + needIds.hashCode()

        override fun toString() = "Ok(response=${response.contentToString()}, haveIds=$haveIds, needIds=$needIds)"
    }

    /**
     * Any malformation or protocol violation (bad version byte, unsupported protocol
     * version, truncated/malformed input, unexpected mode). Carries a human-readable
     * reason.
     */
    data class Error(val reason: String) : ReconcileResult()
}
