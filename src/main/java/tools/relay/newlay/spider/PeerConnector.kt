package tools.relay.newlay.spider

import tools.relay.newlay.client.PeerHealthSink

/**
 * Connects to a relay URL, yielding a [SpiderPeer]. [RelayPeerConnector] is the implementation that
 * wraps [RelayPeer].
 *
 * [connect] is **not** suspending: the peer is connected by the time it returns.
 */
fun interface PeerConnector {
    /**
     * The peer's health events go to sink; the caller owns the returned peer and must call
     * close().
     */
    fun connect(url: String, sink: PeerHealthSink): SpiderPeer
}
