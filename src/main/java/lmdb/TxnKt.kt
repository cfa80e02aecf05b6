/*
 * Byte-array overloads of Txn get, put and delete convert their arguments with toVal, then
 * delegate to the Txn methods.
 */
@file:JvmName("TxnKt")

package lmdb

fun Txn.get(dbi: Dbi, key: ByteArray) = this.get(dbi, key.toVal())

fun Txn.put(dbi: Dbi, key: ByteArray, data: ByteArray, vararg options: PutOption) =
    this.put(dbi, key.toVal(), data.toVal(), *options)

fun Txn.delete(dbi: Dbi, key: ByteArray) = this.delete(dbi, key.toVal())

fun Txn.delete(dbi: Dbi, key: ByteArray, data: ByteArray) = this.delete(dbi, key.toVal(), data.toVal())

/**
 * Throws LmdbException in the Done, Reset or Released state and returns Unit only when Ready.
 */
fun Txn.checkReady() = if (state != TxnState.Ready) {
    throw LmdbException("Transaction is in an invalid state to perform operation")
} else {
    Unit
}
