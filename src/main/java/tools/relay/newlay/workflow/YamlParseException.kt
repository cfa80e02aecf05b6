package tools.relay.newlay.workflow

/** A YAML parse failure. */
class YamlParseException(message: String) : Exception(message)
