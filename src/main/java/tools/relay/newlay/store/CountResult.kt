package tools.relay.newlay.store

/**
 * A NIP-45 COUNT result.
 *
 * @property hllHex The serialised HyperLogLog sketch (hex), or `null` if the store
 *           cannot provide one.
 */
public class CountResult(
    public val count: Long,
    public val approximate: Boolean,
    public val hllHex: String?,
)
