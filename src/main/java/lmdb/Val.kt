package lmdb

/**
 * Holds an MDBVal; the factory and constructor behave identically.
 */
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
