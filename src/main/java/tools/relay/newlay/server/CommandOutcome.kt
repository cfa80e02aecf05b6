package tools.relay.newlay.server

/** 커맨드 처리 결과. NotMine = 다음 커맨드로. Ok/Rejected = 여기서 소비. */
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
