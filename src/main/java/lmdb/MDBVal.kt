/*
 * Wraps a ByteBuffer as an LMDB value, built from a Java array or from native MDB_val memory; null
 * or zero-size native values share EMPTY.
 */
package lmdb

import com.sun.jna.Pointer
import java.nio.ByteBuffer

class MDBVal(val buffer: ByteBuffer) {
    companion object {
        internal val EMPTY = MDBVal(ByteBuffer.allocateDirect(0))

        internal fun input(data: ByteArray): MDBVal {
            return MDBVal(ByteBuffer.wrap(data))
        }

        internal fun fromMdbVal(mdbVal: MDB_val): MDBVal {
            val data: Pointer? = mdbVal.mv_data
            return if (data == null || mdbVal.mv_size == 0L) EMPTY else MDBVal(data.getByteBuffer(0, mdbVal.mv_size))
        }
    }

    /**
     * Counts only the bytes between the buffer's position and its limit.
     */
    val size: Int
        get() = buffer.remaining()
}
