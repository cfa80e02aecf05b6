package tools.relay.newlay.server

import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.sha256
import tools.relay.newlay.crypto.Schnorr

/**
 * NIP-OA agent delegation (the `auth` tag). Parses the conditions clause string and verifies the
 * owner-supplied BIP-340 signature over the preimage
 * `"nostr:agent-auth:" <agent> ":" <conditions>`. Pure crypto/ints.
 */
object NipOa {

    /**
     * A parsed clause list is all-or-nothing: one bad clause rejects the whole string.
     */
    sealed class Clause {
        class Kind(val kind: Long) : Clause()
        class CreatedAfter(val t: Long) : Clause() // >
        class CreatedBefore(val t: Long) : Clause() // <
    }

    /** Parse the `conditions` clause string, or null if any clause is malformed or unknown. */
    fun parseConditions(conditions: String): List<Clause>? {
        // An empty string means no conditions, which differs from null (malformed).
        if (conditions.isEmpty()) return emptyList()
        val out = mutableListOf<Clause>()
        for (clause in conditions.split('&')) {
            val parsed: Clause? = when {
                // Prefix lengths: "kind=" is 5 characters and "created_at<" / "created_at>" are
                // 11.
                clause.startsWith("kind=") -> uint(clause.substring(5))?.let { Clause.Kind(it) }
                clause.startsWith("created_at<") -> uint(clause.substring(11))?.let { Clause.CreatedBefore(it) }
                clause.startsWith("created_at>") -> uint(clause.substring(11))?.let { Clause.CreatedAfter(it) }
                else -> null
            }
            // Unknown keys, empty values and non-digits all make the whole result null.
            out += parsed ?: return null // invalid syntax / out of range / unknown key
        }
        return out
    }

    private fun uint(s: String): Long? {
        // At most 18 digits keeps the value under Long.MAX_VALUE, so toLong never overflows; a
        // sign or space is rejected.
        if (s.isEmpty() || s.length > 18) return null
        for (c in s) if (c !in '0'..'9') return null
        return s.toLong()
    }

    /**
     * Example: agent "ab", conditions "kind=1" hashes "nostr:agent-auth:ab:kind=1".
     */
    fun preimageHash(agentHex: String, conditions: String): ByteArray =
        sha256("nostr:agent-auth:$agentHex:$conditions".encodeToByteArray())

    /** True iff [sigHex] (owner sig over (agent, conditions)) is a valid BIP-340 signature by [ownerHex]. */
    fun verifyAuthSignature(ownerHex: String, conditions: String, sigHex: String, agentHex: String): Boolean {
        // Any bad hex or a wrong length returns false rather than throwing.
        val owner = ownerHex.hexToBytesStrict() ?: return false
        if (owner.size != 32) return false
        val sig = sigHex.hexToBytesStrict() ?: return false
        if (sig.size != 64) return false
        return Schnorr.verify(sig, preimageHash(agentHex, conditions), owner)
    }
}
