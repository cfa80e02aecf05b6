package tools.relay.newlay.cordn.runtime

import tools.relay.newlay.client.OkResult
import tools.relay.newlay.core.Event

/** One outbound relay connection used to publish announcement events. */
interface AnnouncePeer {
    /**
     * Reports the relay's verdict on this one event.
     */
    suspend fun publish(event: Event): OkResult
    suspend fun close()

    /** Publishes [events] in order: "ok" when all were accepted, else the first "rejected: …". */
    suspend fun publishTo(events: List<Event>): String {
        for (event in events) {
            val ok = publish(event)
            if (!ok.accepted) return "rejected: ${ok.message}"
        }
        return "ok"
    }
}
