package tools.relay.newlay.server

/** Command handling result. NotMine = go on to the next handler. Ok/Rejected = consumed here. */
sealed class CommandOutcome {
    class Ok(val message: String = "") : CommandOutcome()
    class Rejected(val message: String) : CommandOutcome()
    /**
     * NotMine is a singleton, so it can be compared by identity.
     */
    data object NotMine : CommandOutcome()

    companion object {
        /**
         * The "response:" prefix marks the message as JSON payload rather than plain text.
         */
        fun okJson(json: String): Ok = Ok("response:$json")
    }
}
