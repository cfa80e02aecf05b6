package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import kotlin.reflect.typeOf
import kotlinx.serialization.json.buildJsonObject
import kotlinx.io.readByteArray
import kotlinx.serialization.json.put

/**
 * 1 shl 20 is 1,048,576 bytes; a body of exactly that size is still accepted, one byte more gets
 * 413.
 */
private const val MAX_HOOK_BODY_BYTES = 1 shl 20 // 1 MiB inbound-webhook body cap.

/**
 * `POST /hooks/<workflow-id>` for inbound webhooks.
 *
 * The secret is read from the `x-webhook-secret` header (or the `?secret=` query param) and the
 * request body is read as raw bytes. The handler responds as soon as the engine has accepted or
 * rejected the fire (see [WorkflowWebhookEngine]).
 *
 * A `null` [HookOptions.engine] disables the whole feature — `/hooks/<id>` 404s.
 */
fun Route.hookRoutes(options: HookOptions) {
    post("/hooks/{id}") {
        val engine = options.engine
        // The check runs before any parameter or body is read, so a disabled feature never buffers
        // a payload.
        if (engine == null) {
            respondJsonError(call, HttpStatusCode.NotFound, "workflow not found")
            return@post
        }

        val id = call.parameters["id"].orEmpty()
        // The header wins when both are sent; with neither, a null secret is passed and the engine
        // decides.
        val secret = call.request.headers["x-webhook-secret"]
            ?: call.request.queryParameters["secret"]
        // A null receive result is turned into the Ktor content-transform exception rather than
        // being treated as an empty body. At most one byte past the cap is buffered.
        val body = call.receiveNullable<ByteReadChannel>()?.readRemaining(MAX_HOOK_BODY_BYTES + 1L)?.readByteArray()
            ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
        // Reject oversized payloads before they reach the engine. Checking the buffered byte count
        // works whether or not a `Content-Length` header was present.
        if (body.size > MAX_HOOK_BODY_BYTES) {
            respondJsonError(call, HttpStatusCode.PayloadTooLarge, "body too large")
            return@post
        }

        // The secret is only checked by the engine, after the size check, so oversized bodies get
        // 413 even with a wrong secret.
        when (val result = engine.fire(id, secret, body)) {
            is WorkflowWebhookEngine.Result.Accepted -> {
                val json = buildJsonObject {
                    put("run_id", result.runId)
                    put("workflow_id", result.workflowId)
                    put("status", "pending")
                }
                call.respondText(json.toString(), ContentType.Application.Json, HttpStatusCode.Accepted)
            }

            is WorkflowWebhookEngine.Result.Error -> {
                // The engine's numeric status is sent as given, so it picks between 404, 401 and
                // the rest.
                respondJsonError(call, HttpStatusCode.fromValue(result.status), result.message)
            }
        }
    }
}
