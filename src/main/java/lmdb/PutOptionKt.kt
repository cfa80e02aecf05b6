/*
 * ORs every option's flag into one mask; an empty list gives 0.
 */
@file:JvmName("PutOptionKt")

package lmdb

fun Iterable<PutOption>.toFlags() = this.fold(0u) { flags, option -> flags or option.option }
