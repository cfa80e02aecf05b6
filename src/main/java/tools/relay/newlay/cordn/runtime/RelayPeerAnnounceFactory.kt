package tools.relay.newlay.cordn.runtime

import tools.relay.newlay.client.ClientAuth
import tools.relay.newlay.client.OkResult
import tools.relay.newlay.client.RelayPeer
import tools.relay.newlay.client.RelayPeerConfig
import tools.relay.newlay.core.Event

/**
 * The shipping [AnnouncePeerFactory]: opens a [RelayPeer] to one configured relay and
 * exposes its publish and close as an [AnnouncePeer].
 */
object RelayPeerAnnounceFactory : AnnouncePeerFactory {
    /**
     * Each call opens a fresh RelayPeer; the caller owns the returned peer and must close it.
     */
    override fun open(url: String, config: RelayPeerConfig, auth: ClientAuth): AnnouncePeer {
        val peer = RelayPeer(url, config, auth = auth)
        return object : AnnouncePeer {
            // Publish and close delegate directly, so results and exceptions pass through
            // unchanged.
            override suspend fun publish(event: Event): OkResult = peer.publish(event)
            override suspend fun close() = peer.close()
        }
    }
}
