package tools.relay.newlay.cordn.service

/** A tool-level failure. */
class ToolErrorException(message: String) : Exception(message)
