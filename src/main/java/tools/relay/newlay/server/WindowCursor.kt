package tools.relay.newlay.server

/** A keyset cursor: a `(createdAt, idHex)` position in the sort order. */
class WindowCursor(val createdAt: Long, val idHex: String)
