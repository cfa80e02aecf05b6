/*
 * Classifies event kinds; regular is every kind that is not replaceable, ephemeral or addressable.
 */
package tools.relay.newlay.core

object Kinds {
    fun isReplaceable(kind: Int): Boolean =
        kind == 0 || kind == 3 || kind == 41 || kind in 10000..19999

    fun isEphemeral(kind: Int): Boolean = kind in 20000..29999

    fun isAddressable(kind: Int): Boolean = kind in 30000..39999

    fun isRegular(kind: Int): Boolean =
        !isReplaceable(kind) && !isEphemeral(kind) && !isAddressable(kind)
}
