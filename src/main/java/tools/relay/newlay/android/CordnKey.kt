package tools.relay.newlay.android

import java.io.File
import java.io.IOException
import java.security.SecureRandom
import tools.relay.newlay.crypto.RelayIdentity

/**
 * The Cordn coordinator's identity on disk for the Android host: a 64-char hex secret, created
 * owner-only on first use.
 */
object CordnKey {

    /** Null when the key is missing or malformed. */
    fun pubkeyHex(file: File): String? = runCatching {
        RelayIdentity.fromHex(file.readText().trim())?.pubkey?.hex
    }.getOrNull()

    /**
     * Reads `file` if it holds a valid key, otherwise mints one there (owner-only) and returns the
     * new public key. Only the 32-byte secret is persisted.
     */
    @Throws(IOException::class)
    fun ensure(file: File, random: SecureRandom = SecureRandom()): String {
        pubkeyHex(file)?.let { return it }
        file.parentFile?.mkdirs()
        val bytes = ByteArray(32)
        // Draw random bytes until they form a secret RelayIdentity accepts.
        val hex = generateSequence {
            random.nextBytes(bytes)
            // Bytes format as unsigned, so each byte gives two hex digits: 32 bytes make the
            // 64-char secret.
            bytes.joinToString("") { "%02x".format(it) }
        }.first { RelayIdentity.fromHex(it) != null }
        val temp = File(file.path + ".tmp")
        // Restrict the temp file to the owner before moving it into place.
        temp.writeText(hex)
        // Clearing for everyone before granting the owner leaves only the owner with access; the
        // reverse order would also strip the owner.
        temp.setReadable(false, false)
        temp.setReadable(true, true)
        temp.setWritable(false, false)
        temp.setWritable(true, true)
        // A failed rename throws IllegalStateException, not IOException.
        if (!temp.renameTo(file)) error("could not write ${file.path}")
        return checkNotNull(pubkeyHex(file)) { "wrote an unreadable key to ${file.path}" }
    }
}
