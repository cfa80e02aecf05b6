/*
 * Checks Nip44 against a spec vector. The conversation key is the same from either side,
 * encrypting "a" with the fixed nonce gives the known payload, and decrypting it returns "a". A
 * payload with one changed character, or with a "#" first character, is refused with
 * IllegalArgumentException.
 */
package tools.relay.newlay.cordn.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.toHex
import tools.relay.newlay.crypto.RelayIdentity

class Nip44Test {
    // NIP-44 spec example vector (v2 encrypt_decrypt, sec1 = 1, sec2 = 2).
    private val sec1 = "00".repeat(31) + "01"
    private val sec2 = "00".repeat(31) + "02"
    private val nonce = ("00".repeat(31) + "01").hexToBytesStrict()!!
    private val payload = "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaCXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb"

    /**
     * Conversation key from one side's secret and the other side's pubkey, which RelayIdentity
     * derives from that side's secret hex.
     */
    private fun key(sec: String, peer: String) =
        Nip44.conversationKey(sec.hexToBytesStrict()!!, RelayIdentity.fromHex(peer)!!.pubkey.bytes)

    @Test
    fun specVectorEncryptsAndDecrypts() {
        val key = key(sec1, sec2)
        assertEquals("c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d", key.toHex())
        // Swapping the sides yields the same key.
        assertEquals(key.toHex(), key(sec2, sec1).toHex())
        assertEquals(payload, Nip44.encrypt("a", key, nonce))
        assertEquals("a", Nip44.decrypt(payload, key))
    }

    @Test
    fun tamperedPayloadIsRefused() {
        val key = key(sec1, sec2)
        // One changed ciphertext character breaks the MAC.
        val tampered = payload.substring(0, 50) + (if (payload[50] == 'A') 'B' else 'A') + payload.substring(51)
        assertThrows(IllegalArgumentException::class.java) { Nip44.decrypt(tampered, key) }
        // A payload starting with "#" is refused as well.
        assertThrows(IllegalArgumentException::class.java) { Nip44.decrypt("#" + payload.drop(1), key) }
    }
}
