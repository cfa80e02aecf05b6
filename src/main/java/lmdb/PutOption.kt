/*
 * Maps each put option to the native LMDB flag it stands for.
 */
package lmdb

enum class PutOption(val option: UInt) {
    NoDupData(MDB_NODUPDATA),
    NoOverwrite(MDB_NOOVERWRITE),
    Reserve(MDB_RESERVE),
    Append(MDB_APPEND),
    AppendDup(MDB_APPENDDUP)
}
