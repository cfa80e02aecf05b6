package tools.relay.newlay.workflow

/**
 * Secret comparison for the inbound webhook control surface. Inputs of different
 * byte length are rejected at once; equal-length inputs are compared by accumulating
 * the XOR of every byte pair, so the loop never exits early on the first differing
 * byte. Only the final accumulator is branched on.
 */
object WebhookSecrets {
    fun verify(provided: String, stored: String): Boolean {
        val left = provided.encodeToByteArray()
        val right = stored.encodeToByteArray()
        // Length is compared up front, so differing lengths return without scanning and the timing
        // reveals the length.
        if (left.size != right.size) return false
        var diff = 0
        // Always scan the full length (no early-exit).
        for (i in left.indices) diff = diff or ((left[i].toInt() xor right[i].toInt()) and 0xFF)
        return diff == 0
    }
}
