package tools.relay.newlay.policy

/** A per-pubkey behavioral event and its score delta. [delta] is applied directly in the event's
 *  own minute; [isViolation] events cancel that minute's idle recovery. */
enum class BehaviorEvent(val delta: Int, val isViolation: Boolean) {
    /** Signature verification failed. */
    BadSig(delta = -12, isViolation = true),
    /**
     * Scores more harshly than BadSig: -15 against -12.
     */
    Malformed(delta = -15, isViolation = true),
    /** Other validator rejects. */
    RejectedEvent(delta = -4, isViolation = true),
    /** Rate-limit hit. */
    RateHit(delta = -2, isViolation = true),
    /** An accepted event from an authenticated pubkey; credited at most
     *  [BehaviorScore.AUTHED_CREDIT_CAP_PER_MIN] times per minute. */
    AcceptedAuthedEvent(delta = +1, isViolation = false),
}
