/*
 * Keeps the most recent capacity prefixes, overwriting the oldest slot once full, and answers
 * membership by scanning every slot.
 */
package tools.relay.newlay.server

/**
 * Fixed-capacity ring of recently-seen 32-bit id prefixes.
 */
class PreviousRing(private val capacity: Int) {
    private val buf = IntArray(capacity)
    /**
     * Marks slots already written, so an unused slot's zero in buf never matches a lookup of
     * prefix 0.
     */
    private val present = BooleanArray(capacity)
    private var next = 0
    fun add(prefix: Int) {
        buf[next] = prefix
        present[next] = true
        next = (next + 1) % capacity
    }
    operator fun contains(prefix: Int): Boolean {
        for (i in 0 until capacity) if (present[i] && buf[i] == prefix) return true
        return false
    }
}
