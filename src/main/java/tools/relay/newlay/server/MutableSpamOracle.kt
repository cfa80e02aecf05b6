/*
 * Spam oracle that forwards each query to a swappable delegate, which is a no-op oracle by
 * default.
 */
package tools.relay.newlay.server

import tools.relay.newlay.store.NoOpSpamOracle
import tools.relay.newlay.store.SpamOracle

internal class MutableSpamOracle(
    var delegate: SpamOracle = NoOpSpamOracle,
) : SpamOracle {
    override fun isSpam(pubkeyBytes: ByteArray): Boolean = delegate.isSpam(pubkeyBytes)
}
