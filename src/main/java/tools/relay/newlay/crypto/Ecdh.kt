package tools.relay.newlay.crypto

import fr.acinq.secp256k1.Secp256k1

/**
 * x-only ECDH. Computes the x-coordinate of `xOnlyPub32 · seckey32`. Cross-parity falls out
 * naturally: whether the peer's point has even or odd y, the x-coordinate of the product is
 * identical, so callers need not pass parity.
 */
object Ecdh {

    /**
     * @param seckey32   our 32-byte secret scalar.
     * @param xOnlyPub32 the peer's 32-byte x-only pubkey (lifted to the even-y point).
     * @return the 32-byte x-coordinate of the shared point.
     * @throws IllegalArgumentException for wrong-length inputs, an invalid key, or a failed ECDH.
     */
    fun sharedX(seckey32: ByteArray, xOnlyPub32: ByteArray): ByteArray {
        // Length is checked before the library call, so a wrong-sized key fails with this message
        // rather than a library exception.
        require(seckey32.size == 32) { "secret key must be 32 bytes" }
        require(xOnlyPub32.size == 32) { "pubkey must be 32 bytes" }
        val compressed = try {
            val parity = byteArrayOf(0x02) // lift the x-only key to its even-y point
            // 0x02 prefix plus the 32-byte x gives a 33-byte compressed encoding; an x with no
            // curve point fails here and becomes IllegalArgumentException.
            val peer = Secp256k1.pubkeyParse(parity + xOnlyPub32) // 33-byte compressed
            // Multiplying the even-y lift gives the negation of the odd-y product, which has the
            // same x, so parity does not matter.
            Secp256k1.pubKeyCompress(Secp256k1.pubKeyTweakMul(peer, seckey32))
        } catch (e: Exception) {
            // The secp256k1 library throws its own exceptions on an invalid key or a failed ECDH;
            // translate to the documented throwing boundary.
            throw IllegalArgumentException("ecdh failed: ${e.message}", e)
        }
        // Guards the slice below: copyOfRange(1, 33) needs at least 33 bytes.
        require(compressed.size == 33) { "secp256k1 returned a ${compressed.size}-byte compressed point" }
        return compressed.copyOfRange(1, 33) // keep only the x-coordinate
    }
}
