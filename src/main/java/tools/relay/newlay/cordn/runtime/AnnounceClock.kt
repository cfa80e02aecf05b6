package tools.relay.newlay.cordn.runtime

/**
 * The `created_at` source for announcement events: values strictly increase,
 * so a later replaceable event never carries an equal or older timestamp.
 */
internal class AnnounceClock(private val nowSeconds: () -> Long) {
    /**
     * Starting at Long.MIN_VALUE makes the first call return nowSeconds() unchanged.
     */
    private var last = Long.MIN_VALUE

    /**
     * Return the current Unix second, or one past the previous value when the
     * clock has not advanced beyond it.
     */
    fun next(): Long {
        // If the clock reads 100 twice, the calls return 100 and then 101.
        last = maxOf(nowSeconds(), last + 1)
        return last
    }
}
