/*
 * Maps LMDB's native MDB_val for JNA as the size followed by the data pointer, in the field order
 * that matches the native layout.
 */
package lmdb

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("mv_size", "mv_data")
open class MDB_val : Structure {
    @JvmField var mv_size: Long = 0
    @JvmField var mv_data: Pointer? = null

    override fun getFieldOrder() = listOf("mv_size", "mv_data")

    constructor()

    /**
     * Reads the fields from existing native memory at p.
     */
    constructor(p: Pointer?) : super(p)

    constructor(size: Long, data: Pointer?) {
        mv_size = size
        mv_data = data
    }

    class ByReference : MDB_val(), Structure.ByReference
    class ByValue : MDB_val(), Structure.ByValue
}
