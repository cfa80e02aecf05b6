/*
 * Wraps an MDBVal and turns it, or a ValResult's key or data, into a byte array; the ValResult
 * helpers return null unless the result code equals MDB_SUCCESS.
 */
package lmdb

class Val(val mdbVal: MDBVal) {
    companion object {
        fun fromMDBVal(mdbVal: MDBVal): Val {
            return Val(mdbVal)
        }
    }

    fun toByteArray(): ByteArray {
        return mdbVal.toByteArray()
    }
}

// ByteArray extension functions for convenience
fun ValResult.toValueByteArray(): ByteArray? {
    // Any code other than MDB_SUCCESS gives null without reading data.
    return if (resultCode == MDB_SUCCESS) data.toByteArray() else null
}

fun ValResult.toKeyByteArray(): ByteArray? {
    return if (resultCode == MDB_SUCCESS) key.toByteArray() else null
}
