package tools.relay.newlay.crypto

import fr.acinq.secp256k1.Secp256k1
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * BIP-340 Schnorr signing and verification, backed by `fr.acinq.secp256k1`. Verifies the 64-byte
 * signature over the 32-byte [Event.id] under the author's 32-byte x-only pubkey.
 */
object Schnorr {

    /** Verify [sig] (64-byte BIP-340) over [msg32] (the 32-byte event id) under [pubkey] (32-byte x-only). */
    fun verify(sig: ByteArray, msg32: ByteArray, pubkey: PubKey): Boolean =
        verify(sig, msg32, pubkey.bytes)

    /** Same, from raw byte arrays. */
    fun verify(sig: ByteArray, msg32: ByteArray, pubkey: ByteArray): Boolean {
        // Wrong sizes are rejected as false instead of throwing, so verification never raises on
        // input sizes.
        if (sig.size != 64 || msg32.size != 32 || pubkey.size != 32) return false
        return try {
            // Library exceptions on unparseable keys or signatures are mapped to false below, so
            // callers only branch on the Boolean.
            Secp256k1.verifySchnorr(sig, msg32, pubkey)
        } catch (_: Exception) {
            false // malformed sig/pubkey → not a valid signature → reject
        }
    }

    /** Verify the event's signature over its id under the event's x-only author pubkey. */
    fun verify(event: Event): Boolean = verify(event.sig, event.id.bytes, event.pubkey.bytes)

    /**
     * Sign [msg32] (32 bytes) under [seckey32] (32-byte secret scalar) with BIP-340.
     * [auxRand32] is optional per-signature entropy (32 bytes when given).
     */
    fun sign(msg32: ByteArray, seckey32: ByteArray, auxRand32: ByteArray? = null): ByteArray {
        require(msg32.size == 32) { "message must be 32 bytes" }
        require(seckey32.size == 32) { "secret key must be 32 bytes" }
        // Null aux randomness is passed through to the library; given bytes must be exactly 32.
        require(auxRand32 == null || auxRand32.size == 32) { "aux randomness must be 32 bytes" }
        val sig = try {
            Secp256k1.signSchnorr(msg32, seckey32, auxRand32)
        } catch (e: Exception) {
            // The library throws on an invalid scalar; translate to the documented
            // IllegalArgumentException contract.
            throw IllegalArgumentException("schnorr signing failed: ${e.message}", e)
        }
        // Checks the library's output length so callers can rely on a 64-byte signature.
        require(sig.size == 64) { "secp256k1 returned a ${sig.size}-byte schnorr signature" }
        return sig
    }

    /**
     * The x-only (BIP-340 32-byte) public key for [seckey32] (32-byte secret scalar).
     * An invalid scalar throws [IllegalArgumentException].
     */
    fun derivePubKey(seckey32: ByteArray): PubKey {
        require(seckey32.size == 32) { "secret key must be 32 bytes" }
        val compressed = try {
            Secp256k1.pubKeyCompress(Secp256k1.pubkeyCreate(seckey32))
        } catch (e: Exception) {
            throw IllegalArgumentException("pubkey derivation failed: ${e.message}", e)
        }
        // Prefix is 0x02 or 0x03 by y parity; dropping it gives the BIP-340 x-only key, which
        // ignores parity.
        require(compressed.size == 33) { "secp256k1 returned a ${compressed.size}-byte compressed pubkey" }
        // compressed = [parity-prefix][32-byte x]; keep the x-coordinate.
        return PubKey(compressed.copyOfRange(1, 33))
    }

    /** A point-on-curve probe for a candidate 32-byte x-only pubkey: the key is parsed as the point
     *  with that x and even y. */
    fun isValidXOnlyPubkey(pubkey32: ByteArray): Boolean {
        if (pubkey32.size != 32) return false
        return try {
            // Only the parse outcome matters; the parsed point is discarded.
            Secp256k1.pubkeyParse(byteArrayOf(0x02) + pubkey32) // parse the point-with-this-x, even-y
            true
        } catch (_: Exception) {
            false // not a point on the curve with this x
        }
    }
}
