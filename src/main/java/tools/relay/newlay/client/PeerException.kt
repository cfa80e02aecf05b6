/*
 * Open base exception for all peer errors, carrying only a message.
 */
package tools.relay.newlay.client

public open class PeerException(
    message: String,
) : Exception(message)
