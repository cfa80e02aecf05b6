package tools.relay.newlay.cordn.service

/** Tool call params failed validation. */
class InvalidParamsException(message: String) : Exception(message)
