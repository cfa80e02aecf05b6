package tools.relay.newlay.server

import tools.relay.newlay.core.Event

/**
 * Shared event-time freshness gate for signed commands: an event is fresh
 * when its created_at lies within [COMMAND_WINDOW_SECS] (or the given
 * window) of the current time, in either direction.
 */
object CommandFreshness {
  /**
   * Window in seconds applied on both sides of now, so a command may be up to two minutes old or
   * two minutes ahead.
   */
  const val COMMAND_WINDOW_SECS = 120L

  /**
   * The bound is inclusive: a difference of exactly windowSecs still counts as fresh.
   */
  fun isFresh(event: tools.relay.newlay.core.Event, nowSeconds: Long, windowSecs: Long = COMMAND_WINDOW_SECS): Boolean =
    kotlin.math.abs(event.createdAt - nowSeconds) <= windowSecs
}
