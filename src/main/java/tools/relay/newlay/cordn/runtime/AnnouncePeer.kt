package tools.relay.newlay.cordn.runtime

import tools.relay.newlay.client.OkResult
import tools.relay.newlay.core.Event

/** One outbound relay connection used to publish announcement events. */
internal interface AnnouncePeer {
    /**
     * Reports the relay's verdict on this one event.
     */
    suspend fun publish(event: Event): OkResult
    suspend fun close()
}
