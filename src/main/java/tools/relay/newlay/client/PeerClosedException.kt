/*
 * Peer error whose message names the URL of the closed peer.
 */
package tools.relay.newlay.client

public class PeerClosedException(
    url: String,
) : PeerException("peer $url is closed")
