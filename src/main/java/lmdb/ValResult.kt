package lmdb

/**
 * Result wrapper for value retrieval operations.
 */
data class ValResult(val resultCode: Int, val key: Val, val data: Val)
