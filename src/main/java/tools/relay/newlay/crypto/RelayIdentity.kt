package tools.relay.newlay.crypto

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.codec.EventBuilder

/**
 * The relay's own Nostr identity — a BIP-340 keypair. Holds the secret in memory; the pubkey is
 * derived once.
 */
class RelayIdentity(seckey32: ByteArray) {
    init {
        require(seckey32.size == 32) { "identity key must be 32 bytes" }
    }

    /**
     * Copy taken so a caller later overwriting its array cannot change the held secret.
     */
    private val seckey: ByteArray = seckey32.copyOf()
    /**
     * Derived eagerly; an invalid scalar throws here, which is what fromHex relies on to return
     * null.
     */
    val pubkey: PubKey = Schnorr.derivePubKey(seckey)

    fun sign(msg32: ByteArray): ByteArray = Schnorr.sign(msg32, seckey)

    /**
     * Sign a kind event as this relay identity (`pubkey` + `id` + `sig` filled).
     * Tags must be final before calling: the signature commits to them.
     */
    fun signEvent(createdAt: Long, kind: Int, tags: List<List<String>>, content: String): Event =
        EventBuilder.build(pubkey, createdAt, kind, tags, content, ::sign)

    companion object {
        /**
         * Load the identity from a hex secret, or `null` for a bad (wrong-length, non-hex or invalid
         * scalar) one — [RelayIdentity] throws on a bad key, so the failure is mapped to `null`.
         */
        fun fromHex(hex: String): RelayIdentity? =
            if (hex.length != 64) null
            else hex.hexToBytesStrict()?.let { bytes ->
                try {
                    // Throws IllegalArgumentException both from the length check and from
                    // Schnorr.derivePubKey on a zero or out-of-range scalar.
                    RelayIdentity(bytes)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
    }
}
