package lmdb

import com.sun.jna.Memory

fun ByteArray.toVal(): Val {
    return Val(MDBVal.input(this))
}

// Returns the backing array directly when it exactly covers the value, otherwise a copy
internal fun Val.stagingBytes(): ByteArray {
    val staging = mdbVal.buffer
    // The array is shared only when it holds exactly the value bytes, so callers may alias the
    // buffer and writes can reach it.
    return if (staging.hasArray() &&
        staging.arrayOffset() == 0 &&
        staging.position() == 0 &&
        staging.limit() == staging.array().size
    ) {
        staging.array()
    } else {
        // A null value becomes an empty array, so null and empty cannot be told apart here.
        toByteArray() ?: ByteArray(0)
    }
}

/** Copies the value into native memory (at least one byte, so an empty value has a valid pointer). */
internal fun Val.toMdbVal(): MDB_val {
    val bytes = stagingBytes()
    val memory = Memory(maxOf(1, bytes.size).toLong())
    memory.write(0, bytes, 0, bytes.size)
    return MDB_val(bytes.size.toLong(), memory)
}
