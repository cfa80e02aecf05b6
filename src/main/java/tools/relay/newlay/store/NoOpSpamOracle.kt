package tools.relay.newlay.store

/** [SpamOracle] that never flags anyone as spam. */
object NoOpSpamOracle : SpamOracle {
  /**
   * The argument is ignored, so with this oracle spam suppression never removes an event.
   */
  override fun isSpam(pubkeyBytes: ByteArray): Boolean = false
}
