/*
 * Builds spider peers by wrapping a new RelayPeer per URL, reusing one config and optional auth
 * for every connection.
 */
package tools.relay.newlay.spider

import tools.relay.newlay.client.ClientAuth
import tools.relay.newlay.client.PeerHealthSink
import tools.relay.newlay.client.RelayPeer
import tools.relay.newlay.client.RelayPeerConfig

/**
 * The [PeerConnector] that wraps [RelayPeer].
 */
class RelayPeerConnector(
    private val config: RelayPeerConfig = RelayPeerConfig(),
    private val auth: ClientAuth? = null,
) : PeerConnector {
    /**
     * Each call creates its own RelayPeer, which reports to the sink passed in.
     */
    override fun connect(url: String, sink: PeerHealthSink): SpiderPeer =
        RelayPeerSpiderPeer(RelayPeer(url, config, sink, auth = auth))
}
