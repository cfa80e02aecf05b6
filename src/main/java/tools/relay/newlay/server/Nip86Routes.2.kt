package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex
import tools.relay.newlay.core.log.Log
import kotlin.reflect.typeOf

// The NIP-86 methods served by the Blossom blob store rather than the policy actor.
private val NIP86_BLOB_METHODS: Set<String> = setOf(
    "listblobs",
    "getblobstats",
    "deleteblob",
    "deleteblobsbyowner",
)

// Of the audited methods, the ones whose param[0] is an API secret. The
// `admin:` log entry records only `(redacted)` for these, never the value.
private val NIP86_SECRET_METHODS: Set<String> = setOf("setspiderauthkey")

// Content type of every JSON-RPC reply.
private val RPC_RESPONSE_CONTENT_TYPE: ContentType = ContentType.Application.Json

/**
 * Mounts the NIP-86 management endpoint as `POST /`. The caller is
 * authorised via NIP-98, the JSON-RPC body is dispatched by method and the
 * result is written back as JSON.
 *
 * Successful mutations ([NIP86_MUTATING_METHODS]) get a single info-log line
 * of the shape `admin: <method> <first-param>`; errored ones are not logged.
 */
fun Route.nip86Routes(
    options: Nip86Options,
    status: StatusOptions?,
    blossom: BlossomOptions?,
    wallclockMillis: () -> Long,
) {
    post("/") {
        // NIP-86 mandates `Content-Type: application/nostr+json+rpc`.
        if (!call.request.contentType().match(NIP86_CONTENT_TYPE)) {
            // This is rejected before any body read or auth check, so a wrong content type costs
            // no hashing.
            call.respondText(
                "unsupported media type; NIP-86 requires Content-Type: application/nostr+json+rpc\n",
                status = HttpStatusCode.UnsupportedMediaType,
            )
            return@post
        }
        // Read as ByteArray so the NIP-98 `payload` tag check can hash the
        // exact bytes on the wire.
        val body = call.receiveNullable<ByteArray>()
            ?: throw CannotTransformContentToTypeException(typeOf<ByteArray>())
        // The hex digest of the raw body is compared against the NIP-98 payload tag. Any
        // re-encoding before this point would make a valid signature fail.
        val payloadHex = sha256(body).toHex()

        // Authorisation runs before the body is parsed. A malformed but unauthorised request
        // therefore gets the NIP-98 failure status, not a 400.
        val auth = authorizeNip98Admin(
            call.request.headers[HttpHeaders.Authorization],
            "POST",
            options.relayUrls,
            options.acl,
            wallclockMillis(),
            payloadHex,
        )
        if (auth is Nip98Auth.Fail) {
            respondError(call, auth.status, auth.message)
            return@post
        }

        // An authorised caller whose body is not a {method, params} object gets a 400. Unknown
        // methods still reach dispatch below.
        val parsed = parseRpcBody(body)
            ?: return@post respondError(
                call,
                HttpStatusCode.BadRequest,
                "body is not a {method, params} JSON object",
            )
        val (method, params) = parsed

        // Blossom and status errors come back as a normal result object with an "error" key and
        // HTTP 200. Only the two exception types are turned into JSON-RPC errors here; anything
        // else propagates to Ktor.
        val result: JsonObject = try {
            when {
                // Resolve under [withContext] on the shared blocking pool so
                // building the status doesn't pin the request thread.
                method == "getrelaystatus" -> {
                    if (status == null) {
                        // Status reporting is disabled.
                        // `errorJson` keeps the wire shape JSON-RPC-legible.
                        errorJson("status reporting is disabled ([status] enabled = false)")
                    } else {
                        resultJson(withContext(blockingQueryDispatcher) { nip86StatusResponse(status) })
                    }
                }
                // Answers `{"enabled": false}` when no spider status is available.
                method == "getspiderstatus" -> {
                    // The contributor lookup runs on the request thread, unlike getrelaystatus
                    // above.
                    resultJson(status?.statusContributor?.spiderStatusDetail()
                        ?: buildJsonObject { put("enabled", false) })
                }
                // Blob methods need Blossom enabled.
                method in NIP86_BLOB_METHODS -> {
                    if (blossom == null) errorJson("blossom is disabled ([blossom] enabled = false)")
                    else dispatchBlob(call, blossom, method, params)
                }
                else -> dispatch(
                    options.actor,
                    method,
                    params,
                    options.relayIdentityPubkeyHex,
                    options.onEventBanned,
                    options.cordnForcesOpenReads,
                )
            }
        } catch (e: IllegalArgumentException) {
            // A null exception message falls back to a fixed text, so the reply always carries a
            // string error.
            errorJson(e.message ?: "invalid parameters")
        } catch (e: IllegalStateException) {
            // `errorJson` keeps the JSON-RPC reply shape.
            errorJson(e.message ?: "relay is shutting down")
        }

        // Audit the successful admin mutation. Errored ones (`"error"` key)
        // stay silent; mutations get their first param as suffix, secret-bearing
        // ones ` (redacted)`, everything else nothing.
        if (!result.containsKey("error") && method in NIP86_MUTATING_METHODS) {
            // The secret check comes first, so a secret-bearing mutation never has its param[0]
            // logged.
            val suffix = when (method) {
                in NIP86_SECRET_METHODS -> " (redacted)"
                else -> nip86ActionSuffix(params)
            }
            Log.info("server") { "admin: $method$suffix" }
        }

        // Every path that reaches this line answers 200, errors included; JSON-RPC failures live
        // in the body.
        call.respondText(result.toString(), RPC_RESPONSE_CONTENT_TYPE, HttpStatusCode.OK)
    }
}
