package tools.relay.newlay.cordn.protocol

import tools.relay.newlay.cordn.crypto.Nip44
import tools.relay.newlay.cordn.crypto.secureRandomBytes
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.crypto.Schnorr

/**
 * Gift wrap, transport-agnostic: builds and opens the wrap layer only.
 *
 * **Addressing.** The wrap is authored by a fresh random [RelayIdentity] and carries a
 * `p` tag for the recipient; the inner event is NIP-44 ciphertext. [unwrap] only needs
 * the recipient secret key (ECDH against the wrap's *author*), so it is never bound to
 * a specific ephemeral pubkey.
 */
public object GiftWrap {
    /** A fully unwrapped gift wrap. */
    public class Unwrapped(
        /** The inner signed event. */
        public val inner: Event,
        /** The kind of the wrap it came in. */
        public val wrapKind: Int,
    )

    /**
     * Wraps [inner] for [recipient]: NIP-44-encrypts it into a wrap signed by an
     * ephemeral identity.
     *
     * @param wrapKind 1059 or 21059.
     * @param createdAt unix seconds.
     * @param ephemeralSeckey32 the wrap author's key; random when omitted.
     * @param extraTags appended to the wrap beyond `p`.
     */
    public fun wrap(
        inner: Event,
        recipient: PubKey,
        wrapKind: Int,
        createdAt: Long,
        ephemeralSeckey32: ByteArray = randomSecretKey(),
        extraTags: List<List<String>> = emptyList(),
    ): Event {
        require(isWrapKind(wrapKind)) { "not a gift-wrap kind: $wrapKind" }

        val ephemeral = RelayIdentity(ephemeralSeckey32)
        /**
         * The NIP-44 conversation key is symmetric. The recipient rebuilds it from its own secret
         * and the wrap's author pubkey.
         */
        val conversationKey = Nip44.conversationKey(ephemeralSeckey32, recipient.bytes)
        /**
         * Raw JSON is preferred so the inner event keeps the exact bytes its signature covered.
         */
        val plaintext = inner.rawJson ?: EventCodec.serializeForClient(inner)
        /**
         * The p tag comes first, so extraTags can never displace the recipient tag.
         */
        return ephemeral.signEvent(
            createdAt,
            wrapKind,
            listOf(listOf("p", recipient.hex)) + extraTags,
            Nip44.encrypt(plaintext, conversationKey),
        )
    }

    /**
     * Unwraps [wrap] for the recipient whose secret key it was addressed to. Returns
     * null on a wrong kind, decryption, parse, or inner signature failure.
     */
    public fun unwrap(wrap: Event, seckey32: ByteArray): Unwrapped? {
        if (!isWrapKind(wrap.kind)) return null
        val innerJson = try {
            // Only IllegalArgumentException is turned into null. Other exceptions from decryption
            // propagate to the caller.
            Nip44.decrypt(wrap.content, Nip44.conversationKey(seckey32, wrap.pubkey.bytes))
        } catch (_: IllegalArgumentException) {
            return null
        }
        val inner = (EventCodec.parse(innerJson) as? ParseResult.Ok)?.event ?: return null
        // The inner signature is checked because the wrap's author is ephemeral and proves nothing
        // about the sender.
        if (!Schnorr.verify(inner)) return null
        return Unwrapped(inner, wrap.kind)
    }

    /** A fresh valid secp256k1 secret key. */
    public fun randomSecretKey(): ByteArray {
        // Rejection sampling: a 32-byte value the identity constructor refuses is drawn again, so
        // the loop ends once a valid scalar appears.
        while (true) {
            val candidate = secureRandomBytes(32)
            try {
                RelayIdentity(candidate)
                return candidate
            } catch (_: IllegalArgumentException) {
                // Out-of-range scalar. Sample again.
            }
        }
    }

    /**
     * 1059 and 21059 are the only kinds accepted by both wrap and unwrap.
     */
    public fun isWrapKind(kind: Int): Boolean = kind == 1059 || kind == 21059
}
