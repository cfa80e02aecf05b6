package tools.relay.newlay.server

import tools.relay.newlay.core.Event

/** A handler for one family of signed commands. */
interface CommandHandler {
  /** Whether this handler owns [event]. */
  fun routes(event: Event): Boolean

  /** Processes a routed event and returns its outcome. Runs only for routed events. */
  suspend fun handle(event: Event, ctx: ConnectionContext): CommandOutcome
}
