/*
 * Binds a Store into a suspend callback that removes an event by id for moderation.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.EventId
import tools.relay.newlay.store.Store

internal fun moderationRemoval(store: Store): suspend (EventId) -> Unit = { id: EventId -> store.removeEventForModeration(id) }
