package tools.relay.newlay.server

/** One window subscription: its index and current cursor. */
internal class GenericRequest(val index: Int, val cursor: WindowCursor)
