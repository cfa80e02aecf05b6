@file:JvmName("MDBValKt")

package lmdb

/**
 * Copies the readable bytes and leaves the buffer position unchanged.
 */
fun MDBVal.toByteArray(): ByteArray {
    val bytes = ByteArray(buffer.remaining())
    val position = buffer.position()
    buffer.get(bytes)
    // Restore the position so the buffer can be read again
    buffer.position(position)
    return bytes
}
