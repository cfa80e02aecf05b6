/*
 * Maps each transaction option to its native LMDB flag for ORing into a mask.
 */
package lmdb

enum class TxnOption(val option: UInt) {
    NoSync(MDB_NOSYNC),
    ReadOnly(MDB_RDONLY),
    NoMetaSync(MDB_NOMETASYNC)
}
