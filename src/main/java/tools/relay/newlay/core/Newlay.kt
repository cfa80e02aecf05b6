package tools.relay.newlay.core

/** newlay's own version. */
const val NEWLAY_VERSION = "0.3.62"
