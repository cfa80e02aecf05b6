package tools.relay.newlay.server

import tools.relay.newlay.core.RejectPrefix

/**
 * Outcome of an admission check. [Accept] proceeds to handling;
 * [Reject] carries the wire line built from its [RejectPrefix].
 */
sealed class Decision {
    /**
     * Plain class, so equality is by identity: test outcomes with `is`, not `==`.
     */
    class Reject(
        val prefix: RejectPrefix,
        val message: String,
    ) : Decision() {
        /** The full wire line, formatted by [prefix]. */
        fun wire(): String = prefix.format(message)
    }

    data object Accept : Decision()
}
