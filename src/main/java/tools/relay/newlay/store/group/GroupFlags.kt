package tools.relay.newlay.store.group

/**
 * Group metadata flag bits.
 */
object GroupFlags {
    /**
     * Each flag is a distinct bit, so flags combine with or and test with and.
     */
    const val PRIVATE = 1
    const val CLOSED = 1 shl 1
    const val RESTRICTED = 1 shl 2
    const val HIDDEN = 1 shl 3
}
