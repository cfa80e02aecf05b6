/*
 * Handles a submitted event by suspending until the pending publish-ack count reaches zero.
 */
package tools.relay.newlay.server

internal suspend fun ConnectionLoop.handleEventSubmitted() = awaitAcks()
