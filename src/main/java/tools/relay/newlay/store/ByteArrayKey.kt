/*
 * Gives byte arrays content-based equality and hashing so they work as map or set keys.
 */
package tools.relay.newlay.store

class ByteArrayKey(val bytes: ByteArray) {
    override fun equals(other: Any?): Boolean =
        this === other || (other is ByteArrayKey && bytes.contentEquals(other.bytes))

    override fun hashCode(): Int = bytes.contentHashCode()
}
