package tools.relay.newlay.cordn.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import tools.relay.newlay.crypto.Ecdh

private val secureRandom = SecureRandom()

fun secureRandomBytes(count: Int): ByteArray = ByteArray(count).also { secureRandom.nextBytes(it) }

/**
 * NIP-44 version 2 payloads: secp256k1 ECDH, HKDF-SHA256, padding, ChaCha20, HMAC-SHA256, base64.
 * Every malformed, tampered or undecryptable input fails with IllegalArgumentException.
 */
object Nip44 {
    private const val VERSION: Byte = 2

    /** HKDF-extract of the shared x with salt "nip44-v2"; symmetric in the two parties. */
    fun conversationKey(seckey32: ByteArray, xOnlyPub32: ByteArray): ByteArray =
        hmac("nip44-v2".toByteArray(), Ecdh.sharedX(seckey32, xOnlyPub32))

    fun calcPaddedLen(unpaddedLen: Int): Int {
        if (unpaddedLen <= 32) return 32
        val nextPower = Integer.highestOneBit(unpaddedLen - 1) shl 1
        val chunk = if (nextPower <= 256) 32 else nextPower / 8
        return chunk * ((unpaddedLen - 1) / chunk + 1)
    }

    fun encrypt(plaintext: String, conversationKey: ByteArray, nonce: ByteArray = secureRandomBytes(32)): String {
        val bytes = plaintext.toByteArray(Charsets.UTF_8)
        require(bytes.size in 1..65535) { "invalid plaintext length ${bytes.size}" }
        val padded = ByteArray(2 + calcPaddedLen(bytes.size))
        padded[0] = (bytes.size shr 8).toByte()
        padded[1] = bytes.size.toByte()
        bytes.copyInto(padded, 2)
        val keys = messageKeys(conversationKey, nonce)
        val ciphertext = chacha(keys, padded)
        val mac = hmac(keys.copyOfRange(44, 76), nonce + ciphertext)
        return Base64.getEncoder().encodeToString(byteArrayOf(VERSION) + nonce + ciphertext + mac)
    }

    fun decrypt(payload: String, conversationKey: ByteArray): String {
        require(payload.length in 132..87472 && !payload.startsWith("#")) { "invalid payload" }
        val data = Base64.getDecoder().decode(payload)
        require(data.size in 99..65603 && data[0] == VERSION) { "unknown or malformed nip44 payload" }
        val nonce = data.copyOfRange(1, 33)
        val ciphertext = data.copyOfRange(33, data.size - 32)
        val keys = messageKeys(conversationKey, nonce)
        val mac = hmac(keys.copyOfRange(44, 76), nonce + ciphertext)
        require(MessageDigest.isEqual(mac, data.copyOfRange(data.size - 32, data.size))) { "invalid MAC" }
        val padded = chacha(keys, ciphertext)
        val len = ((padded[0].toInt() and 0xff) shl 8) or (padded[1].toInt() and 0xff)
        require(len >= 1 && padded.size == 2 + calcPaddedLen(len)) { "invalid padding" }
        return String(padded, 2, len, Charsets.UTF_8)
    }

    /** HKDF-expand(conversationKey, info = nonce, 76): chacha key 0..32, chacha nonce 32..44, hmac key 44..76. */
    private fun messageKeys(conversationKey: ByteArray, nonce: ByteArray): ByteArray {
        require(conversationKey.size == 32 && nonce.size == 32) { "invalid conversation key or nonce" }
        var block = ByteArray(0)
        var out = ByteArray(0)
        for (i in 1..3) {
            block = hmac(conversationKey, block + nonce + i.toByte())
            out += block
        }
        return out.copyOfRange(0, 76)
    }

    /**
     * ChaCha20 (RFC 8439, block counter from 0) in plain Kotlin: the platform "ChaCha20" cipher is
     * not the same on every runtime (Android's Conscrypt has no ChaCha20ParameterSpec).
     */
    private fun chacha(keys: ByteArray, input: ByteArray): ByteArray {
        val state = IntArray(16)
        state[0] = 0x61707865; state[1] = 0x3320646e; state[2] = 0x79622d32; state[3] = 0x6b206574
        for (i in 0 until 8) state[4 + i] = le32(keys, 4 * i)
        for (i in 0 until 3) state[13 + i] = le32(keys, 32 + 4 * i)
        val out = ByteArray(input.size)
        val x = IntArray(16)
        var block = 0
        while (block * 64 < input.size) {
            state[12] = block
            state.copyInto(x)
            repeat(10) {
                quarter(x, 0, 4, 8, 12); quarter(x, 1, 5, 9, 13); quarter(x, 2, 6, 10, 14); quarter(x, 3, 7, 11, 15)
                quarter(x, 0, 5, 10, 15); quarter(x, 1, 6, 11, 12); quarter(x, 2, 7, 8, 13); quarter(x, 3, 4, 9, 14)
            }
            for (i in 0 until minOf(64, input.size - block * 64)) {
                val word = x[i / 4] + state[i / 4]
                out[block * 64 + i] = (input[block * 64 + i].toInt() xor (word ushr (8 * (i % 4)))).toByte()
            }
            block++
        }
        return out
    }

    private fun le32(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8) or
            ((b[o + 2].toInt() and 0xff) shl 16) or (b[o + 3].toInt() shl 24)

    private fun quarter(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] xor x[a], 16)
        x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] xor x[c], 12)
        x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] xor x[a], 8)
        x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] xor x[c], 7)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }
}
