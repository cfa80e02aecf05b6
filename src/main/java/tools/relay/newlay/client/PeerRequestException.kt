/*
 * Peer error carrying a caller-supplied message, with no URL added.
 */
package tools.relay.newlay.client

public class PeerRequestException(
    message: String,
) : PeerException(message)
