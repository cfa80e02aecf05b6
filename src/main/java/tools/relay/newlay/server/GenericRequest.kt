package tools.relay.newlay.server

/** One generic filter of a query plan: its index in the parsed list and its optional cursor. */
internal class GenericRequest(val index: Int, val cursor: WindowCursor?)
