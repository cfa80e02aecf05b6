/*
 * Peer error whose message reports that the peer URL disconnected.
 */
package tools.relay.newlay.client

public class PeerDisconnectedException(
    url: String,
) : PeerException("peer $url disconnected")
