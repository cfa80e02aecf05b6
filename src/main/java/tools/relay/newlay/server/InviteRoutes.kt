package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex

/** Shortest allowed invite lifetime (60 s). */
private const val MIN_TTL_SECS = 60L

/** Longest allowed invite lifetime (30 days). */
private const val MAX_TTL_SECS = 30L * 24 * 60 * 60

/** Default invite lifetime (3 days). */
private const val DEFAULT_TTL_SECS = 3L * 24 * 60 * 60

/** Upper bound for an explicit `max_uses`. */
private const val MAX_USES = 10_000

/** 64 KiB request body cap. */
private const val MAX_INVITE_BODY_BYTES = 65536

/**
 * The authority of [url]: the text after `://` up to the first '/'.
 * `"wss://relay.example/a/b"` gives `"relay.example"`.
 */
fun canonicalUrlHost(url: String): String = url.substringAfter("://").substringBefore('/')

/**
 * Mount the invite endpoints: minting, claiming, the join policy and the invite landing page.
 */
@Suppress("LongMethod")
fun Route.inviteRoutes(options: InviteApiOptions) {
    // POST /api/invites: mint an invite code. Requires HTTP auth and an owner/admin caller.
    post("/api/invites") {
        val bodyBytes = call.receive<ByteArray>()
        if (bodyBytes.size > MAX_INVITE_BODY_BYTES) {
            respondJsonError(call, HttpStatusCode.PayloadTooLarge, "body too large")
            return@post
        }
        // The size cap runs before auth, so an oversized body is refused with 413 before it is
        // hashed or authorized.
        val caller =
            authorize(call, options, path = "/api/invites", body = bodyBytes) ?: return@post
        if (!options.isModerator(caller)) {
            respondJsonError(
                call,
                HttpStatusCode.Forbidden,
                "only relay owners and admins can create invites",
            )
            return@post
        }
        val request =
            when (val parsed = parseMintRequest(bodyBytes)) {
                is MintParse.Invalid -> {
                    respondJsonError(call, HttpStatusCode.BadRequest, parsed.message)
                    return@post
                }
                is MintParse.Ok -> parsed.request
            }
        // The store takes milliseconds, so the default 259200 s becomes 259200000 ms. An absent
        // `max_uses` is passed as `Int.MAX_VALUE`, which stands for unlimited.
        val minted = options.invites.mint(request.ttlSecs * 1000, request.maxUses ?: Int.MAX_VALUE)
        call.respondText(
            buildJsonObject {
                put("code", minted.code)
                // The expiry goes back to whole seconds, truncating any sub-second part.
                put("expires_at", minted.expiryMillis / 1000)
                // With no `max_uses` given, this field and `uses_remaining` are written as JSON
                // null.
                put("max_uses", request.maxUses)
                put("uses_remaining", request.maxUses)
                put("url", "${options.scheme}://${options.host}/invite/${minted.code}")
            }.toString(),
            ContentType.Application.Json,
        )
    }
    // POST /api/invites/claim: an authenticated user redeems an invite code to join the relay.
    // Any authenticated user may claim; holding a valid, unexpired code is the gate.
    post("/api/invites/claim") {
        val bodyBytes = call.receive<ByteArray>()
        if (bodyBytes.size > MAX_INVITE_BODY_BYTES) {
            respondJsonError(call, HttpStatusCode.PayloadTooLarge, "body too large")
            return@post
        }
        val caller =
            authorize(call, options, path = "/api/invites/claim", body = bodyBytes)
                ?: return@post
        val code = parseClaimCode(bodyBytes)
        if (code == null) {
            respondJsonError(call, HttpStatusCode.BadRequest, "invalid claim JSON")
            return@post
        }
        // Membership is checked before redeeming, so an existing member never uses up one of an
        // invite's uses.
        if (options.isMember(caller)) {
            call.respondText(claimResponse(options, "already_member"), ContentType.Application.Json)
            return@post
        }
        when (options.invites.redeemDetailed(code)) {
            InviteStore.Redemption.Redeemed -> {
                // The caller is admitted only on `Redeemed`. Expired, exhausted and unknown codes
                // all return 403 without changing membership.
                options.admit(caller)
                call.respondText(claimResponse(options, "joined"), ContentType.Application.Json)
            }
            InviteStore.Redemption.Expired ->
                respondJsonError(call, HttpStatusCode.Forbidden, "invite_expired")
            InviteStore.Redemption.Exhausted ->
                respondJsonError(call, HttpStatusCode.Forbidden, "invite_exhausted")
            InviteStore.Redemption.Invalid ->
                respondJsonError(call, HttpStatusCode.Forbidden, "invite_invalid")
        }
    }
    // GET /api/invites/join-policy returns {}; GET /invite/{code} serves the landing page.
    get("/api/invites/join-policy") { call.respondText("{}", ContentType.Application.Json) }
    get("/invite/{code}") {
        // A missing path parameter renders the page with an empty code.
        val code = call.parameters["code"].orEmpty()
        // A blank relay name falls back to the host.
        val name = options.relayName.ifBlank { options.host }
        call.respondText(renderInviteLanding(name, code), ContentType.Text.Html)
    }
}

/**
 * Parse an explicit mint request body. An empty body uses the defaults (3-day lifetime,
 * unlimited uses).
 */
private fun parseMintRequest(body: ByteArray): MintParse {
    val obj =
        if (body.isEmpty()) {
            // An empty body is treated as `{}`, so every field takes its default.
            JsonObject(emptyMap())
        } else {
            try {
                // Any non-object JSON also fails here, because `jsonObject` throws on arrays and
                // primitives.
                Json.parseToJsonElement(body.decodeToString()).jsonObject
            } catch (_: Exception) {
                return MintParse.Invalid("invalid invite JSON")
            }
        }
    val ttl =
        obj["ttl_secs"]
            ?.takeIf { it !is JsonNull }
            ?.let { integerValue(it)?.takeIf { v -> v >= 0 } ?: return MintParse.Invalid("invalid invite JSON") }
            ?: DEFAULT_TTL_SECS
    // `until MAX + 1` makes the range inclusive, so any value from 60 to 2592000 is accepted.
    if (ttl !in MIN_TTL_SECS until MAX_TTL_SECS + 1) {
        return MintParse.Invalid("ttl_secs must be between $MIN_TTL_SECS and $MAX_TTL_SECS")
    }
    val maxUses =
        obj["max_uses"]
            ?.takeIf { it !is JsonNull }
            ?.let {
                val v = integerValue(it) ?: return MintParse.Invalid("invalid invite JSON")
                // Zero is rejected. Only an omitted or null `max_uses` means unlimited.
                if (v !in 1..MAX_USES.toLong()) {
                    return MintParse.Invalid("max_uses must be between 1 and $MAX_USES")
                }
                // The range check above caps the value at 10000, so the conversion cannot
                // overflow.
                v.toInt()
            }
    return MintParse.Ok(MintRequest(ttlSecs = ttl, maxUses = maxUses))
}

/** Read a whole JSON-number body field as a `Long`; a string-typed number does NOT coerce. */
private fun integerValue(el: JsonElement): Long? =
    (el as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()

/**
 * Parse a claim body's `code` field. Non-object JSON, a missing `code`, or a wrong-typed
 * `code` all give `null`.
 */
private fun parseClaimCode(body: ByteArray): String? {
    val obj =
        try {
            // Unlike minting, an empty claim body does not parse and is answered with 400.
            Json.parseToJsonElement(body.decodeToString()).jsonObject
        } catch (_: Exception) {
            return null
        }
    val codeEl = obj["code"] as? JsonPrimitive ?: return null
    // A numeric `code` such as `123` is refused even though its content would read as text.
    if (!codeEl.isString) return null // a non-string `code` is rejected
    return codeEl.content
}

/** The `{status, community_id, host, role}` body both join and already-member responses share. */
private fun claimResponse(options: InviteApiOptions, status: String): String =
    buildJsonObject {
        put("status", status)
        put("community_id", options.communityIdHex)
        put("host", options.host)
        put("role", "member")
    }.toString()

/**
 * Run HTTP auth for a POST to [path] with [body]. Returns the caller's pubkey on success;
 * otherwise responds with the failure's status + error and returns `null` so the route returns early.
 */
private suspend fun authorize(
    call: ApplicationCall,
    options: InviteApiOptions,
    path: String,
    body: ByteArray,
): PubKey? {
    val outcome =
        options.auth.authorize(
            call.request.headers[HttpHeaders.Authorization],
            null,
            "POST",
            call.request.headers[HttpHeaders.Host],
            path,
            sha256(body).toHex(),
            options.wallclockMillis(),
        )
    when (outcome) {
        is HttpUserAuth.Outcome.Ok -> return outcome.pubkey
        is HttpUserAuth.Outcome.Fail -> respondJsonError(call, outcome.status, outcome.error)
    }
    // A null return means the failure response has already been sent.
    return null
}

// ── Invite landing page ─────────────────────

/** Escape HTML for element text. */
private fun htmlEscape(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/**
 * Minimal invite landing page: the relay name and the invite `code`.
 */
private fun renderInviteLanding(name: String, code: String): String {
    // Both values are escaped before being placed in element text. Only `&`, `<` and `>` are
    // replaced, and `&` goes first so the entities added later are not escaped twice.
    val escName = htmlEscape(name)
    val escCode = htmlEscape(code)
    return buildString {
        append("<!doctype html>\n")
        append("<html lang=\"en\">\n")
        append("<head>\n")
        append("<meta charset=\"utf-8\">\n")
        append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
        append("<title>").append(escName).append(" — invite</title>\n")
        append(
            "<style>body{max-width:42rem;margin:2rem auto;padding:0 1rem;" +
                "font-family:system-ui,sans-serif;line-height:1.6}</style>\n",
        )
        append("</head>\n")
        append("<body>\n")
        append("<h1>You are invited to ").append(escName).append("</h1>\n")
        append("<p>Invite code: <code>").append(escCode).append("</code></p>\n")
        append("<p>Paste this page's link into buzz to join.</p>\n")
        append("</body>\n")
        append("</html>\n")
    }
}
