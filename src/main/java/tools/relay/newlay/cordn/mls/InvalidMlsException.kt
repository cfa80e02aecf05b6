/*
 * Thrown by the MLS decoders when input bytes are malformed or overrun.
 */
package tools.relay.newlay.cordn.mls

class InvalidMlsException(message: String) : Exception(message)
