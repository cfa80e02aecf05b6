package tools.relay.newlay.server

import kotlinx.serialization.json.JsonObject

/**
 * Thin suspend wrapper so the routes call status building the same way as other handlers; output
 * is whatever buildStatusJson returns.
 */
private suspend fun buildStatusResponse(status: StatusOptions): JsonObject = buildStatusJson(status)
