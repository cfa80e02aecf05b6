/*
 * ORs every transaction option's flag into one mask; empty input gives 0.
 */
@file:JvmName("TxnOptionKt")

package lmdb

fun Iterable<TxnOption>.toFlags() = this.fold(0u) { flags, option -> flags or option.option }
