/*
 * Serves three signed HTTP POST endpoints: `/events` publishes an event, and `/query` and `/count`
 * read events by filter. Each request is read as raw bytes and size-checked, then
 * NIP-98-authorized against the sha256 of those bytes. It is then parsed and wrapped in a fresh
 * connection context that goes to the policy's `onConnect` before ingest or read evaluation. Reads
 * then pass through `visibilityFor`, and `/query` also through `planQuery`, before the store work
 * runs on `blockingQueryDispatcher`. Helpers that fail send their own error response and return
 * null, so each handler just returns. The only state shared across requests is the route group's
 * `BridgeConnIds`.
 */
package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.util.ArrayList
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.FilterCodec
import tools.relay.newlay.core.codec.FilterParseResult
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex
import tools.relay.newlay.crypto.RelayIdentity

/**
 * 1 MiB is 1,048,576 bytes. It is compared against the fully received body, and both `/events` and
 * `receiveFilters` check it before authorization, so an oversized body is never hashed or parsed.
 */
private const val MAX_BRIDGE_BODY_BYTES = 1 * 1024 * 1024

/**
 * Responds with a JSON `{"error": …}` body and the given status.
 */
internal suspend fun ApplicationCall.respondJsonError(status: HttpStatusCode, message: String) {
    // Building the body with `buildJsonObject` escapes the message, so a message like `bad "x"`
    // still yields valid JSON: `{"error":"bad \"x\""}`.
    respondText(
        buildJsonObject { put("error", message) }.toString(),
        ContentType.Application.Json,
        status,
    )
}

/** Plain-call form of [ApplicationCall.respondJsonError]. */
@JvmName("respondJsonErrorTo")
internal suspend fun respondJsonError(call: ApplicationCall, status: HttpStatusCode, message: String) =
    call.respondJsonError(status, message)

/**
 * HTTP-bridge [Route] group — `POST` `/events` · `/query` · `/count`, each
 * authorized with a NIP-98 `Authorization` header plus `X-Pubkey`.
 *
 * Every bridge request is:
 *   1. NIP-98-authorized against the sha256 of the request body, with the
 *      request reconstructed from `call.request.headers`.
 *   2. Passed through [RelayPolicy] (`onConnect`, then `evaluateReq` /
 *      `evaluateCount` for reads) with an [HttpConnectionContext] carrying the
 *      signing pubkey.
 *   3. For reads, gated by [visibilityFor] before the query runs.
 */
fun Route.bridgeRoutes(options: BridgeOptions) {
    // One id source is created per route group and shared by all three endpoints, so every request
    // on any of them draws its own connection id from `next()`.
    val ids = BridgeConnIds()
    post("/events") {
        // The body stays as raw bytes because `authorize` hashes exactly these bytes; the JSON
        // text is decoded from them only after authorization.
        val body = call.receive<ByteArray>()
        if (body.size > MAX_BRIDGE_BODY_BYTES) {
            call.respondJsonError(HttpStatusCode.PayloadTooLarge, "body too large")
            return@post
        }
        // A null means `authorize` has already sent the failure response, so returning here avoids
        // a second response. Because authorization comes first, a malformed body from an unsigned
        // client gets the auth error, not a 400.
        val author = authorize(call, options, "/events", body) ?: return@post
        val json = body.decodeToString()
        // All three parse outcomes are handled. A malformed event reports the codec's reason,
        // while an id mismatch gets a fixed message.
        val event = when (val parsed = EventCodec.parse(json)) {
            is ParseResult.Ok -> parsed.event
            is ParseResult.Malformed -> {
                call.respondJsonError(HttpStatusCode.BadRequest, "invalid event JSON: ${parsed.reason}")
                return@post
            }
            is ParseResult.IdMismatch -> {
                call.respondJsonError(HttpStatusCode.BadRequest, "invalid event JSON: id mismatch")
                return@post
            }
        }
        // `onConnect` runs before `ingest`, so the policy sees each HTTP request as a new
        // connection carrying the signing pubkey.
        val conn = httpContext(call, options, ids, author)
        options.policy.onConnect(conn)
        when (val result = options.ingest.ingest(event, conn)) {
            is EventIngest.Result.Accepted -> call.respondText(
                buildJsonObject {
                    put("event_id", event.id.hex)
                    put("accepted", true)
                    put("message", result.message)
                }.toString(),
                ContentType.Application.Json,
            )
            is EventIngest.Result.Rejected -> {
                val status = when {
                    // The status is picked by message prefix, colon included. For example,
                    // "rate-limited: slow down" gives 429, "blocked: spam" gives 403, and
                    // "invalid: bad sig" or any other text gives 400.
                    result.message.startsWith("rate-limited:") -> HttpStatusCode.TooManyRequests
                    result.message.startsWith("auth-required:") ||
                        result.message.startsWith("restricted:") ||
                        result.message.startsWith("blocked:") -> HttpStatusCode.Forbidden
                    else -> HttpStatusCode.BadRequest
                }
                // A rejection is an application-level refusal, so it maps to
                // a 4xx status rather than an internal error.
                call.respondJsonError(status, result.message)
            }
        }
    }

    post("/query") {
        // `receiveFilters` covers the size check, authorization and strict parsing. Null means a
        // response was already sent.
        val (author, parsed) = receiveFilters(call, options, "/query") ?: return@post
        val filters = parsed.map { it.filter }
        val conn = httpContext(call, options, ids, author)
        options.policy.onConnect(conn)
        // `accepted` holds the filters returned by the policy and is what `collectBridgeRows`
        // receives. The visibility gate below is given the filters as the client sent them.
        val accepted = when (val decision = options.policy.evaluateReq(conn, "bridge", filters)) {
            is ReqDecision.Closed -> {
                // The policy's wire text becomes the error message of the 403 body.
                call.respondJsonError(HttpStatusCode.Forbidden, decision.wire())
                return@post
            }
            is ReqDecision.Accept -> decision.filters
        }
        val visibility = when (val v = visibilityFor(options, filters, author)) {
            is BridgeVisibility.Refused -> {
                call.respondJsonError(HttpStatusCode.Forbidden, v.message)
                return@post
            }
            is BridgeVisibility.Allowed -> v.visibility
        }
        // Presence synthesis needs both an identity and a presence tracker. When `subjects`
        // recognizes the filters, the synthesized events are returned at once, skipping query
        // planning and the store read.
        val identity = options.identity
        val tracker = options.presence
        if (identity != null && tracker != null) {
            val subjects = PresenceSynthesis.subjects(filters)
            if (subjects != null) {
                // Milliseconds are truncated to whole seconds by integer division, e.g. 5_999 ms
                // becomes 5.
                val now = options.wallclockMillis() / 1000L
                val synth = PresenceSynthesis.synthesize(tracker, identity, now, subjects)
                call.respondText(serializeEvents(synth), ContentType.Application.Json)
                return@post
            }
        }
        // Planning uses the parsed filters with their extension fields, since `accepted` holds
        // plain filters only.
        val plan = when (val p = planQuery(parsed, identity)) {
            is PlanResult.Ok -> p.plan
            is PlanResult.Invalid -> {
                call.respondJsonError(HttpStatusCode.BadRequest, p.message)
                return@post
            }
        }
        // Results are collected into this list by collectBridgeRows rather than returned.
        val events: MutableList<Event> = ArrayList()
        try {
            // The store read runs on `blockingQueryDispatcher` rather than the request coroutine's
            // dispatcher. `events` is filled in place there and read only after `withContext`
            // returns.
            withContext(blockingQueryDispatcher) {
                collectBridgeRows(options, visibility, plan, events, identity, author, accepted)
            }
        } catch (_: Exception) {
            call.respondJsonError(HttpStatusCode.InternalServerError, "internal server error")
            return@post
        }
        call.respondText(
            serializeEvents(events),
            ContentType.Application.Json,
        )
    }

    post("/count") {
        val (author, parsed) = receiveFilters(call, options, "/count") ?: return@post
        val filters = parsed.map { it.filter }
        val conn = httpContext(call, options, ids, author)
        options.policy.onConnect(conn)
        // Counting uses `evaluateCount` instead of `evaluateReq`. Unlike `/query`, both the
        // visibility gate and the count below are given the policy's `accepted` filters.
        val accepted = when (val decision = options.policy.evaluateCount(conn, "bridge", filters)) {
            is ReqDecision.Closed -> {
                call.respondJsonError(HttpStatusCode.Forbidden, decision.wire())
                return@post
            }
            is ReqDecision.Accept -> decision.filters
        }
        val visibility = when (val v = visibilityFor(options, accepted, author)) {
            is BridgeVisibility.Refused -> {
                call.respondJsonError(HttpStatusCode.Forbidden, v.message)
                return@post
            }
            is BridgeVisibility.Allowed -> v.visibility
        }
        val count = try {
            withContext(blockingQueryDispatcher) {
                // The count is computed under the same visibility and dispatcher rules as a query.
                // Any failure maps to the same generic 500.
                countVisible(visibility, options, accepted)
            }
        } catch (_: Exception) {
            call.respondJsonError(HttpStatusCode.InternalServerError, "internal server error")
            return@post
        }
        call.respondText(
            buildJsonObject { put("count", count) }.toString(),
            ContentType.Application.Json,
        )
    }
}

/** Serializes [events] as a JSON array of client-form events. */
private fun serializeEvents(events: List<Event>): String =
    events.joinToString(",", "[", "]") { EventCodec.serializeForClient(it) }

/**
 * Splits the parsed filters into window, feed, thread and generic requests.
 * A `page` above 1 on a limited filter sets the plan's offset, capped at
 * [Int.MAX_VALUE].
 */
private fun planQuery(filters: List<ParsedFilter>, identity: RelayIdentity?): PlanResult {
    // Each filter lands in exactly one bucket, tested in order: `top_level` gives a window,
    // `feed_types` a feed, `depth_limit` with a valid single `#e` root a thread, and anything else
    // a generic request. So `top_level` wins over `feed_types`.
    val windows = ArrayList<WindowRequest>()
    val feeds = ArrayList<FeedRequest>()
    val threads = ArrayList<ThreadRequest>()
    val generic = ArrayList<GenericRequest>()
    // The plan carries a single offset. Each generic filter with `page` above 1 and a limit
    // overwrites it, so the last such filter decides, and filters without a page leave it as it
    // is.
    var offset: Int? = null
    for ((index, parsed) in filters.withIndex()) {
        val filter = parsed.filter
        val ext = parsed.ext
        if (ext.topLevel) {
            // Any `top_level` filter fails the whole plan when the relay has no identity.
            if (identity == null) {
                return PlanResult.Invalid("top_level is not available: this relay has no identity key")
            }
            // `singleOrNull` demands exactly one `#h` value; no `#h` tag, or two values, is
            // Invalid.
            val channel = filter.tags?.get('h')?.singleOrNull()
                ?: return PlanResult.Invalid("top_level requires exactly one #h channel")
            val beforeId = when (val b = ext.beforeId) {
                BeforeIdField.Malformed -> return PlanResult.Invalid("top_level: before_id must be a 64-hex event id")
                is BeforeIdField.Valid -> b.id
                BeforeIdField.Absent -> null
            }
            val until = filter.until
            // The window cursor needs both parts or neither. For example, `until=100` without
            // `before_id` is Invalid.
            val cursor = if (until != null && beforeId != null) {
                WindowCursor(until, beforeId.hex)
            } else if (until != null || beforeId != null) {
                return PlanResult.Invalid("top_level cursor requires both until and before_id, or neither")
            } else {
                null
            }
            // The limit is clamped into 1..MAX_LIMIT and defaults when absent, so a limit of 0
            // becomes 1.
            val limit = (filter.limit ?: ChannelWindow.DEFAULT_LIMIT).coerceAtMost(ChannelWindow.MAX_LIMIT).coerceAtLeast(1)
            windows.add(WindowRequest(channel, filter.kinds, limit, cursor, ext.includeAux, ext.includeSummaries))
            continue
        }
        val feedTypes = ext.feedTypes
        if (feedTypes != null) {
            // Feeds only get an upper cap on the limit. `since` is passed through unchanged.
            feeds.add(FeedRequest(feedTypes, (filter.limit ?: BridgeFeeds.DEFAULT_LIMIT).coerceAtMost(BridgeFeeds.MAX_LIMIT), filter.since))
            continue
        }
        val depthLimit = ext.depthLimit
        if (depthLimit != null) {
            // The root must be exactly one `#e` value that parses as an event id once lowercased.
            // Otherwise the filter falls through to a generic request and its `depth_limit` is
            // ignored.
            val root = filter.tags?.get('e')?.singleOrNull()?.lowercase()?.takeIf { EventId.parse(it) != null }
            if (root != null) {
                // Thread limits default and are capped above, but are not raised to at least 1.
                val limit = (filter.limit ?: ChannelWindow.THREAD_DEFAULT_LIMIT).coerceAtMost(ChannelWindow.THREAD_MAX_LIMIT)
                threads.add(ThreadRequest(root, depthLimit, limit, ext.threadCursorSecs, ext.threadCursorIdHex))
                continue
            }
        }
        // Outside `top_level`, `before_id` alone is allowed but needs `until`. When `before_id` is
        // absent, no cursor is built even if `until` is set.
        val cursor = when (val b = ext.beforeId) {
            BeforeIdField.Malformed -> return PlanResult.Invalid("before_id must be a 64-char hex event id")
            is BeforeIdField.Valid -> {
                val until = filter.until ?: return PlanResult.Invalid("before_id requires until to be set")
                WindowCursor(until, b.id.hex)
            }
            BeforeIdField.Absent -> null
        }
        val page = ext.page
        val limit = filter.limit
        // Pages are 1-based: page=3 with limit=20 skips 40. A page of 0 or 1, or a missing limit,
        // sets no offset. A skip over Int.MAX_VALUE is clamped to it.
        if (page != null && page > 1L && limit != null) {
            val skip = (page - 1L) * limit
            offset = if (skip > Int.MAX_VALUE) Int.MAX_VALUE else skip.toInt()
        }
        // The generic request records the filter's position in the request list, not the filter
        // itself.
        generic.add(GenericRequest(index, cursor))
    }
    return PlanResult.Ok(QueryPlan(windows, feeds, threads, generic, offset))
}

/**
 * Parse a JSON body that MUST be a top-level array of filters. Each element is
 * strictly validated — a non-filter body (e.g. `[5]` or `{"not":"array"}`) is
 * an explicit `400`, NOT a silent empty filter set that would fail open to
 * "match everything".
 */
private suspend fun receiveFilters(
    call: ApplicationCall,
    options: BridgeOptions,
    path: String,
): Pair<PubKey, List<ParsedFilter>>? {
    val body = call.receive<ByteArray>()
    if (body.size > MAX_BRIDGE_BODY_BYTES) {
        call.respondJsonError(HttpStatusCode.PayloadTooLarge, "body too large")
        return null
    }
    val author = authorize(call, options, path, body) ?: return null
    val parsed = try {
        // `decodeToString` replaces invalid UTF-8 rather than throwing, so only a JSON syntax
        // error reaches this catch.
        Json.parseToJsonElement(body.decodeToString())
    } catch (_: Exception) {
        call.respondJsonError(HttpStatusCode.BadRequest, "invalid filters: body is not JSON")
        return null
    }
    if (parsed !is JsonArray) {
        call.respondJsonError(HttpStatusCode.BadRequest, "invalid filters: body must be a JSON array of filters")
        return null
    }
    val filters = ArrayList<ParsedFilter>(parsed.size)
    for (element in parsed) {
        // The first non-object element fails the whole request, e.g. `[{"kinds":[1]}, 5]` is a
        // 400.
        if (element !is JsonObject) {
            call.respondJsonError(HttpStatusCode.BadRequest, "invalid filters: filter is not a JSON object")
            return null
        }
        when (val result = FilterCodec.parse(element)) {
            is FilterParseResult.Ok -> filters.add(ParsedFilter(result.filter, parseExtensions(element)))
            is FilterParseResult.Malformed -> {
                call.respondJsonError(HttpStatusCode.BadRequest, "invalid filters: ${result.reason}")
                return null
            }
        }
    }
    return author to filters
}

/** Strict boolean field: only a non-string JSON `true` counts. */
private fun booleanFlag(obj: JsonObject, key: String): Boolean {
    // `true` gives true. The string `"true"`, `1`, `null`, a missing key, or an object or array
    // all give false.
    val p = obj[key] as? JsonPrimitive ?: return false
    return !p.isString && p.content == "true"
}

/** Strict integer field: a string-typed value does not count. */
private fun integerField(obj: JsonObject, key: String): Long? {
    // `5` gives 5, while `"5"`, `5.5` and JSON `null` give null, because `toLongOrNull` rejects
    // non-integer content such as "null".
    val p = obj[key] as? JsonPrimitive ?: return null
    if (p.isString) return null
    return p.content.toLongOrNull()
}

/** Strict `before_id` field: must be a 64-hex event id. */
private fun parseBeforeId(obj: JsonObject): BeforeIdField {
    // Only a missing key is Absent. A JSON `null`, a number or a non-64-character string is
    // Malformed, and uppercase hex is accepted through `lowercase()`.
    val raw = obj["before_id"] ?: return BeforeIdField.Absent
    val s = (raw as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: return BeforeIdField.Malformed
    if (s.length != 64) return BeforeIdField.Malformed
    val id = EventId.parse(s.lowercase()) ?: return BeforeIdField.Malformed
    return BeforeIdField.Valid(id)
}

/**
 * Lift the optional top-level read-encoding fields alongside the core
 * [FilterCodec] parse.
 *
 * `before_id` here is the STRICT form — present-but-unparseable is
 * [BeforeIdField.Malformed], not silently absent.
 */
private fun parseExtensions(obj: JsonObject): QueryExtensions {
    // Non-string `feed_types` entries are dropped, e.g. `["a",1]` becomes `["a"]`, and an empty
    // result becomes null. Negative `depth_limit` and `page` become null. For the thread cursor
    // id, the first key holding a string wins; if that string is not a valid id the result is
    // null, with no fallback to the camelCase key.
    return QueryExtensions(
        topLevel = booleanFlag(obj, "top_level"),
        includeAux = booleanFlag(obj, "include_aux"),
        includeSummaries = booleanFlag(obj, "include_summaries"),
        beforeId = parseBeforeId(obj),
        feedTypes = (obj["feed_types"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            ?.takeIf { it.isNotEmpty() },
        depthLimit = integerField(obj, "depth_limit")?.takeIf { it in 0..Int.MAX_VALUE }?.toInt(),
        // snake_case is canonical; camelCase is accepted as an alias for the
        // same field.
        threadCursorSecs = integerField(obj, "thread_cursor") ?: integerField(obj, "threadCursor"),
        threadCursorIdHex = listOf("thread_cursor_id", "threadCursorId")
            .firstNotNullOfOrNull { key ->
                (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            }
            ?.lowercase()
            ?.takeIf { EventId.parse(it) != null },
        page = integerField(obj, "page")?.takeIf { it >= 0 },
    )
}

/**
 * Verify NIP-98 `Authorization` over the request, using the inbound `Host`
 * header + `path` and the sha256 of the body bytes. Returns the verified
 * pubkey, or `null` after responding with the failure status and error.
 */
private suspend fun authorize(
    call: ApplicationCall,
    options: BridgeOptions,
    path: String,
    body: ByteArray,
): PubKey? {
    // Missing headers are passed as null. The method is fixed to POST and the path is the caller's
    // literal, e.g. "/events". The body hash is hex sha256 of the exact received bytes, and the
    // clock is the same `wallclockMillis` that `/query` uses for presence.
    val outcome = options.auth.authorize(
        authorizationHeader = call.request.headers["Authorization"],
        xPubkeyHeader = call.request.headers["X-Pubkey"],
        method = "POST",
        hostHeader = call.request.headers["Host"],
        path = path,
        bodySha256Hex = sha256(body).toHex(),
        nowMillis = options.wallclockMillis(),
    )
    return when (outcome) {
        is HttpUserAuth.Outcome.Ok -> outcome.pubkey
        is HttpUserAuth.Outcome.Fail -> {
            // The status and error text come from the auth outcome unchanged.
            call.respondJsonError(outcome.status, outcome.error)
            null
        }
    }
}

/**
 * Mint the per-request [HttpConnectionContext]: a fresh connection id, the
 * client IP and the signing pubkey.
 */
private suspend fun httpContext(
    call: ApplicationCall,
    options: BridgeOptions,
    connIds: BridgeConnIds,
    signer: PubKey,
): HttpConnectionContext {
    // Every call takes a new id, so each HTTP request counts as its own connection to the policy.
    val connId = connIds.next()
    // Which header supplies the client address is set by `options.realIpHeader`, which is passed
    // through to `clientIp`.
    val realIp = clientIp(call, options.realIpHeader)
    return HttpConnectionContext(connId = connId, remoteHost = realIp, signer = signer)
}

/**
 * Gates the read [filters] for [signer] through the optional membership gate,
 * the optional filter gate and the NIP-29 hook, then narrows the result with
 * the read gate.
 */
private suspend fun visibilityFor(
    options: BridgeOptions,
    filters: List<Filter>,
    signer: PubKey,
): BridgeVisibility {
    // The signer is the only pubkey treated as authenticated for every gate below.
    val authed = setOf(signer)
    // The gates run in order: membership, then the filter gate, then NIP-29. A non-null result
    // from either of the first two is its refusal message and ends the check.
    options.membershipGate?.gateFilters(filters, authed)?.let { return BridgeVisibility.Refused(it) }
    options.pGateFilters?.invoke(filters, authed)?.let { return BridgeVisibility.Refused(it) }
    val nip29 = options.nip29
    // With no NIP-29 hook, or an Allowed result without visibility, the base is
    // `EventVisibility.ALL`.
    val base = if (nip29 == null) {
        EventVisibility.ALL
    } else {
        when (val gate = nip29.gateReq(filters, authed)) {
            is Nip29Endpoints.ReqGate.Closed -> return BridgeVisibility.Refused(gate.wire)
            is Nip29Endpoints.ReqGate.Allowed -> gate.visibility ?: EventVisibility.ALL
        }
    }
    // The result is the base visibility combined through `and` with the read gate's visibility for
    // the signer.
    return BridgeVisibility.Allowed(base.and(options.readGate.visibility(authed)))
}
