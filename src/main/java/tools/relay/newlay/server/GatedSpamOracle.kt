package tools.relay.newlay.server

import tools.relay.newlay.store.SpamOracle

/**
 * [SpamOracle] gated on a runtime enable predicate. While [enabled] is `false` it never
 * reports spam; otherwise it delegates to the [real] oracle.
 */
internal class GatedSpamOracle(
    private val real: SpamOracle,
    private val enabled: () -> Boolean,
) : SpamOracle {
    /**
     * The predicate is read on every call, so toggling it takes effect at once. While it is false,
     * the real oracle is not consulted.
     */
    override fun isSpam(pubkeyBytes: ByteArray): Boolean =
        enabled() && real.isSpam(pubkeyBytes)
}
