package tools.relay.newlay.cordn.runtime

import tools.relay.newlay.client.ClientAuth
import tools.relay.newlay.client.RelayPeerConfig

/** Injectable seam producing a connected [AnnouncePeer] for one relay URL. */
fun interface AnnouncePeerFactory {
    /**
     * A lambda can serve as the factory for a given URL.
     */
    fun open(url: String, config: RelayPeerConfig, auth: ClientAuth): AnnouncePeer
}
