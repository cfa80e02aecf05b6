/*
 * Validates JSON tool arguments and turns them into storage operations for MLS key packages,
 * welcomes, join requests and group messages, returning wire-shaped JsonObject payloads. [call]
 * checks a per-client token bucket under a mutex, then runs [dispatch] under the same mutex, so
 * every tool except msg_sub_many runs one call at a time; msg_sub_many runs outside the lock and
 * is handed to the [subscribeHandler] seam. Handlers share param helpers that throw
 * InvalidParamsException for malformed input, and throw ToolErrorException for domain failures.
 * Uploads are charged against one global inbound-byte bucket before any base64 is decoded. Paged
 * reads fix an upper sequence watermark on the first page and hand back opaque cursors, with one
 * PageCollector filling a single limit across groups.
 */
package tools.relay.newlay.cordn.service

import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import tools.relay.newlay.cordn.mls.InvalidMlsException
import tools.relay.newlay.cordn.mls.MlsCodec
import tools.relay.newlay.cordn.storage.ConsumedJoinRequestRef
import tools.relay.newlay.cordn.storage.ConsumedJoinRequestWithGroupRef
import tools.relay.newlay.cordn.storage.ConsumedWelcomeRef
import tools.relay.newlay.cordn.storage.CordnStorage
import tools.relay.newlay.cordn.storage.FetchGroupMessagesInput
import tools.relay.newlay.cordn.storage.GroupMessageRecord
import tools.relay.newlay.cordn.storage.JoinRequestRecord
import tools.relay.newlay.cordn.storage.KeyPackageRefInUseException
import tools.relay.newlay.cordn.storage.PublishedKeyPackageRecord
import tools.relay.newlay.cordn.storage.WelcomeQueueRecord
import tools.relay.newlay.core.Bech32
import tools.relay.newlay.core.PubKey

/**
 * The Cordn coordinator service. Every tool call routes into [call], which validates the wire-shaped
 * arguments, applies the rate limits and dispatches to storage.
 */
class CoordinatorService(
    private val storage: CordnStorage,
    private val quotaMaxPerIdentity: Int,
    private val quotaMaxLastResortPerIdentity: Int,
    rateLimitEnabled: Boolean,
    rateLimitRefillPerMinute: Int,
    rateLimitBurst: Int,
    /** Wall-clock ms. */
    private val now: () -> Long,
    /** Diagnostic log hook (quota/rate-limit/inbound-byte rejections). Defaults to silent. */
    private val log: (String) -> Unit = {},
    /** Upper bound for client page limits; must be at least 1. */
    val maxPageSize: Int = DEFAULT_MAX_PAGE_SIZE,
    /** Global inbound byte throttle (base64 characters). */
    inboundByteLimitEnabled: Boolean = true,
    inboundBytesPerMinute: Long = DEFAULT_INBOUND_BYTES_PER_MINUTE,
    inboundBytesBurst: Long = DEFAULT_INBOUND_BYTES_BURST,
) {
    // Rejects a zero or negative maxPageSize at construction. maxPageLimit is then the smaller of
    // this value and DEFAULT_MAX_PAGE_SIZE, so a host can lower the page cap but never raise it
    // above 500.
    init {
        require(maxPageSize >= 1) { "maxPageSize must be >= 1 (was $maxPageSize)" }
    }

    /** The largest `limit` a client may request. */
    val maxPageLimit: Int = minOf(maxPageSize, DEFAULT_MAX_PAGE_SIZE)

    // ---- Per-client rate limiting ----------------------------------------------------------

    private val rateLimiter =
        TokenBucketRateLimiter(
            enabled = rateLimitEnabled,
            refillPerMinute = rateLimitRefillPerMinute.toLong(),
            burst = rateLimitBurst.toLong(),
        )

    /**
     * Second, byte-weighted gate (base64 characters) that runs before any base64 is decoded or
     * stored.
     */
    private val inboundByteLimiter =
        TokenBucketRateLimiter(
            inboundByteLimitEnabled,
            inboundBytesPerMinute,
            inboundBytesBurst,
            0L,
        )

    // Budgets are counted in base64 characters, not decoded bytes. The defaults allow 32 MiB of
    // characters per minute with an 8 MiB burst, shared by all clients.
    companion object {
        const val DEFAULT_INBOUND_BYTES_PER_MINUTE = 32L * 1024 * 1024
        const val DEFAULT_INBOUND_BYTES_BURST = 8L * 1024 * 1024

        // Cap on client page limits, also used as the ceiling for maxPageLimit whatever
        // maxPageSize is passed in.
        const val DEFAULT_MAX_PAGE_SIZE = 500

        // Single key shared by every client in the inbound byte limiter.
        private const val GLOBAL_INBOUND_BUCKET = "inbound-bytes"

        /** The advertised Cordn tool names. */
        val TOOL_NAMES: List<String> =
            listOf(
                "kp_publish",
                "kp_list",
                "kp_take",
                "kp_remove",
                "welcome_take",
                "welcome_store",
                "join_request_store",
                "join_request_take_many",
                "msg_post",
                "msg_fetch_many",
                "msg_sub_many",
            )
    }

    // ---- Serialized dispatch (single-writer linearization) ---------------------------------

    private val dispatchMutex = Mutex()

    // Runs block while holding dispatchMutex and releases it even if block throws. The kotlinx
    // Mutex is not reentrant, so a block that calls withDispatchLock again on the same service
    // would suspend forever.
    suspend fun <T> withDispatchLock(block: suspend () -> T): T {
        dispatchMutex.lock()
        try {
            return block()
        } finally {
            dispatchMutex.unlock()
        }
    }

    // ---- Subscription plumbing -------------------------------------------------------------

    /**
     * Hook invoked after a message is appended, so a bound live-subscription dispatcher can wake
     * subscribers and stream it.
     */
    var onGroupMessagePosted: suspend (GroupMessageRecord) -> Unit =
        {}

    /**
     * The `msg_sub_many` subscribe seam. Leaving it unset makes `msg_sub_many` fail closed
     * ("open stream writer") rather than stream anything. The handler receives the full (capped,
     * parsed) group set plus the request context and returns the subscribe result object.
     */
    var subscribeHandler: (suspend (List<FetchGroupMessagesInput>, RequestContext) -> JsonObject)? =
        null

    // ---- The dispatch entry point ----------------------------------------------------------

    /**
     * Run a tool by `tools/call` name and return the raw domain payload object. Throws
     * [ToolErrorException] for domain errors, and [InvalidParamsException] for malformed params or
     * an unknown tool.
     *
     * `msg_sub_many` is dispatched outside the serialized lock.
     */
    suspend fun call(
        name: String,
        args: JsonObject,
        ctx: RequestContext,
    ): JsonObject {
        // The rate check takes the lock on its own, so concurrent calls update the per-client
        // bucket one at a time. A rejection throws here, before any argument is parsed.
        withDispatchLock { assertWithinRateLimit(name, ctx) }

        // msg_sub_many skips the dispatch lock, so a subscription handler that keeps running does
        // not block the serialized tools.
        return if (name == "msg_sub_many") {
            subscribeManyGroupMessages(args, ctx)
        } else {
            // Every other tool takes the lock a second time. Another call may run between the rate
            // check and this point.
            withDispatchLock { dispatch(name, args, ctx) }
        }
    }

    // Maps a tool name to its handler. An unknown name is InvalidParams rather than a tool error,
    // and each name in TOOL_NAMES has a branch here.
    private suspend fun dispatch(
        name: String,
        args: JsonObject,
        ctx: RequestContext,
    ): JsonObject =
        when (name) {
            "kp_publish" -> publishKeyPackage(args, ctx)
            "kp_list" -> listAvailableKeyPackages(args)
            "kp_take" -> consumeKeyPackage(args)
            "kp_remove" -> removeKeyPackages(args, ctx)
            "welcome_take" -> fetchPendingWelcomes(args, ctx)
            "welcome_store" -> storeWelcome(args)
            "join_request_store" -> storeJoinRequest(args, ctx)
            "join_request_take_many" -> fetchManyPendingJoinRequests(args)
            "msg_post" -> postGroupMessage(args)
            "msg_fetch_many" -> fetchManyGroupMessages(args)
            "msg_sub_many" -> subscribeManyGroupMessages(args, ctx)
            else -> throw InvalidParamsException("Unknown tool: $name")
        }

    // ---- Rate limiting ---------------------------------------------------------------------

    private fun assertWithinRateLimit(
        method: String,
        ctx: RequestContext,
    ) {
        // The bucket is keyed by the client's hex pubkey. Only its first 12 characters are logged.
        if (!rateLimiter.check(ctx.clientPubkey.hex, now())) {
            log("cordn rate limit rejection: $method ${ctx.clientPubkey.hex.take(12)}…")
            throw ToolErrorException("Rate limit exceeded")
        }
    }

    /**
     * Charge the capped inbound payload against the global inbound-byte bucket before any decode. The
     * count is the base64 payload length, i.e. a conservative approximation that needs no decode.
     */
    private fun chargeInboundBytes(
        method: String,
        chars: Int,
    ) {
        // Charges one token per base64 character against the single shared key. For example, a
        // 4,000-character kp_64 draws 4,000 tokens from the same bucket every client uses.
        if (!inboundByteLimiter.check(GLOBAL_INBOUND_BUCKET, now(), chars.toLong())) {
            log("cordn inbound byte budget rejection: $method $chars bytes")
            throw ToolErrorException("Inbound byte budget exceeded")
        }
    }

    // ---- Param helpers ---------------------------------------------------------------------

    private fun requireString(
        obj: JsonObject,
        field: String,
        maxChars: Int? = null,
    ): String {
        // A missing field, a non-string primitive such as a number or boolean, an object, an array
        // or an empty string all fail with the same message. maxChars is checked on the raw string
        // length.
        val primitive = obj[field] as? JsonPrimitive
        if (primitive == null || !primitive.isString || primitive.content.isEmpty()) {
            throw InvalidParamsException("$field must be a non-empty string")
        }
        if (maxChars != null && primitive.content.length > maxChars) {
            throw InvalidParamsException("$field must be at most $maxChars characters")
        }
        return primitive.content
    }

    // Identifiers such as gid, kp_ref and target_pk share one length cap,
    // MAX_COORDINATOR_IDENTIFIER_CHARS.
    private fun requireIdentifier(
        obj: JsonObject,
        field: String,
    ): String = requireString(obj, field, CoordinatorLimits.MAX_COORDINATOR_IDENTIFIER_CHARS)

    // Caps the base64 text at the character length that CoordinatorLimits.maxBase64Chars derives
    // from a decoded byte limit. Oversized input is rejected before it is charged or decoded.
    private fun requireBoundedBase64(
        obj: JsonObject,
        field: String,
        maxBytes: Int,
    ): String = requireString(obj, field, CoordinatorLimits.maxBase64Chars(maxBytes))

    // Returns the same array so it can wrap requireArray inline. Only the upper bound on item
    // count is checked here.
    private fun requireAtMost(
        array: JsonArray,
        field: String,
        maxItems: Int,
    ): JsonArray {
        if (array.size > maxItems) {
            throw InvalidParamsException("$field must have at most $maxItems items")
        }
        return array
    }

    // Compares exact strings through a Set, so ids that differ only in case count as distinct.
    private fun requireUniqueGroups(gids: List<String>) {
        if (gids.toSet().size != gids.size) {
            throw InvalidParamsException("Duplicate group id")
        }
    }

    // An absent field and an explicit JSON null both mean "not given". Any other value must parse
    // as a Long greater than zero.
    private fun optionalPositiveLong(
        obj: JsonObject,
        field: String,
    ): Long? {
        val element = obj[field] ?: return null
        if (element is JsonNull) return null
        val primitive = element as? JsonPrimitive
        // longOrNull reads the primitive's content, so a fraction, an overflowing number or a
        // non-numeric string gives null and is rejected.
        val value = primitive?.longOrNull
        if (value == null || value <= 0L) {
            throw InvalidParamsException("$field must be a positive integer")
        }
        return value
    }

    // Unlike optionalPositiveLong, this accepts zero and negative values. It fails only when the
    // field is missing, not a primitive, or not parseable as a Long.
    private fun requireLong(
        obj: JsonObject,
        field: String,
    ): Long = (obj[field] as? JsonPrimitive)?.longOrNull ?: throw InvalidParamsException("$field must be an integer")

    // minItems defaults to 0, so an empty array passes unless the caller asks for more.
    private fun requireArray(
        obj: JsonObject,
        field: String,
        minItems: Int = 0,
    ): JsonArray {
        val array = obj[field] as? JsonArray ?: throw InvalidParamsException("$field must be an array")
        if (array.size < minItems) {
            throw InvalidParamsException("$field must have at least $minItems items")
        }
        return array
    }

    // Absent or null yields null, but any non-array value such as an object or string is an error
    // rather than being ignored.
    private fun optionalArray(
        obj: JsonObject,
        field: String,
    ): JsonArray? {
        val element = obj[field] ?: return null
        if (element is JsonNull) return null
        return element as? JsonArray ?: throw InvalidParamsException("$field must be an array")
    }

    // Returns null when no limit is given, which callers treat as "unpaged". The toInt conversion
    // cannot overflow because the value is at most maxPageLimit.
    private fun optionalPageLimit(obj: JsonObject): Int? {
        val value = optionalPositiveLong(obj, "limit") ?: return null
        // For example, with the default cap a limit of 600 is rejected rather than clamped to 500.
        if (value > maxPageLimit) {
            throw InvalidParamsException("limit must be at most $maxPageLimit")
        }
        return value.toInt()
    }

    // Null means "start from the first page". A present cursor must be a non-empty string within
    // MAX_COORDINATOR_CURSOR_CHARS, and its contents are decoded later by StorageCursor.decode.
    private fun optionalCursor(
        obj: JsonObject,
        field: String = "cursor",
    ): String? {
        val element = obj[field] ?: return null
        if (element is JsonNull) return null
        return requireString(obj, field, CoordinatorLimits.MAX_COORDINATOR_CURSOR_CHARS)
    }

    /**
     * Validate a required array element as a JSON object, reporting a malformed element (a JSON
     * primitive / null) as invalid params.
     */
    private fun asObject(
        element: JsonElement,
        context: String,
    ): JsonObject = element as? JsonObject ?: throw InvalidParamsException("$context must be an object")

    // ---- kp_publish ------------------------------------------------------------------------

    private suspend fun publishKeyPackage(
        args: JsonObject,
        ctx: RequestContext,
    ): JsonObject {
        // Checks run from cheapest to costliest: arguments, the byte charge, base64 decoding, MLS
        // parsing, signer checks, then quota planning. Storage is written only after all of them
        // pass.
        val kpRef = requireIdentifier(args, "kp_ref")
        val keyPackageB64 = requireBoundedBase64(args, "kp_64", CoordinatorLimits.MAX_COORDINATOR_KEY_PACKAGE_BYTES)
        // The charge happens before decoding, so even a kp_64 that later proves invalid still
        // spends its characters from the global budget.
        chargeInboundBytes("kp_publish", keyPackageB64.length)

        val keyPackageBytes =
            try {
                // Base64 errors and MLS parse errors below all surface as the same "Invalid kp_64"
                // message.
                CordnBase64.assertNonEmpty(keyPackageB64, "kp_64", CoordinatorLimits.MAX_COORDINATOR_KEY_PACKAGE_BYTES)
            } catch (_: CordnBase64.InvalidBase64Exception) {
                throw ToolErrorException("Invalid kp_64")
            }

        val decoded =
            try {
                MlsCodec.decodeKeyPackageExact(keyPackageBytes)
            } catch (_: InvalidMlsException) {
                throw ToolErrorException("Invalid kp_64")
            }

        // The request must carry a signed publication event, and its signer must be the same
        // pubkey the transport injected as the client.
        val event = ctx.requestEvent ?: throw ToolErrorException("Missing publication event")
        if (event.pubkey != ctx.clientPubkey) {
            throw ToolErrorException("Publication event signer does not match injected client pubkey")
        }

        // Only a BasicCredential with a non-null identity is accepted, because its identity bytes
        // are compared with the signer below.
        val credentialIdentity = decoded.credentialIdentity
        if (!decoded.isBasicCredential || credentialIdentity == null) {
            throw ToolErrorException("Only BasicCredential key packages are supported")
        }
        // The credential identity is read as UTF-8 text and must equal the signer's hex string
        // exactly. Raw 32 key bytes, or hex in different letter case, will not match.
        val stablePubkeyHex = credentialIdentity.decodeToString()
        if (stablePubkeyHex != event.pubkey.hex) {
            throw ToolErrorException("Key package credential identity does not match publication event signer")
        }

        val stablePubkey = event.pubkey
        // The last-resort flag comes from the key package's own extensions, not from a client
        // argument.
        val lastResort =
            try {
                MlsCodec.isLastResort(decoded.extensions)
            } catch (_: InvalidMlsException) {
                throw ToolErrorException("Invalid kp_64")
            }
        // The quota is checked against what is already stored, before the new package is written,
        // and may throw here.
        val evictedRefs = planKeyPackageEviction(stablePubkey, kpRef, lastResort)

        // A KeyPackageRefInUseException from storage becomes a tool error. The ref may already be
        // held by this identity or by another one.
        val stored =
            try {
                storage.publishKeyPackage(
                    PublishedKeyPackageRecord(
                        stablePubkey = stablePubkey,
                        keyPackageBytes = keyPackageBytes,
                        keyPackageRef = kpRef,
                        isLastResort = lastResort,
                        publishedAt = now(),
                        publicationEventJson =
                            (
                                event.rawJson
                                    ?: throw ToolErrorException("Missing publication event")
                            ).encodeToByteArray(),
                    ),
                )
            } catch (_: KeyPackageRefInUseException) {
                throw ToolErrorException("Key package ref already in use")
            }
        // Evictions happen only after the new package is stored, so a failed publish leaves the
        // existing last-resort packages in place.
        evictedRefs.forEach { storage.removeKeyPackage(it) }
        return buildJsonObject {
            put("kp_ref", stored.keyPackageRef)
            put("last_resort", stored.isLastResort)
            put("at", stored.publishedAt)
        }
    }

    /**
     * Plans which existing last-resort refs to evict for an incoming key package, rejecting when the
     * identity's quota would be exceeded. Re-publishing the incoming ref itself never counts against
     * the quota.
     */
    private suspend fun planKeyPackageEviction(
        stablePubkey: PubKey,
        incomingRef: String,
        incomingIsLastResort: Boolean,
    ): List<String> {
        // The incoming ref is excluded, so republishing a ref the identity already holds does not
        // count that ref twice toward the quota.
        val others = storage.listKeyPackagesForIdentity(stablePubkey).filter { it.keyPackageRef != incomingRef }
        // A regular package is only checked against the total cap, and a cap of 0 or less means
        // unlimited. For example, with quotaMaxPerIdentity 10 and 10 other packages, the publish
        // is rejected; nothing is ever evicted for a regular package.
        if (!incomingIsLastResort) {
            if (quotaMaxPerIdentity > 0 && others.size >= quotaMaxPerIdentity) rejectQuota(stablePubkey)
            return emptyList()
        }

        // For a last-resort upload, the new package will replace older last-resort packages down
        // to quotaMaxLastResortPerIdentity - 1 survivors. A last-resort cap of 0 or less keeps all
        // of them.
        val lastResorts = others.filter { it.isLastResort }
        val targetLastResorts =
            if (quotaMaxLastResortPerIdentity <= 0) {
                lastResorts.size
            } else {
                minOf(lastResorts.size, quotaMaxLastResortPerIdentity - 1)
            }
        // Checks the total after planned evictions plus the new package. Example: cap 10,
        // last-resort cap 2, with 3 regular and 3 last-resort others; the target is min(3, 1) = 1,
        // and 3 + 1 + 1 = 5, which is within 10.
        val regularCount = others.size - lastResorts.size
        if (quotaMaxPerIdentity > 0 && regularCount + targetLastResorts + 1 > quotaMaxPerIdentity) {
            rejectQuota(stablePubkey)
        }

        // Continuing that example, the excess is 3 - 2 + 1 = 2, so the first two last-resort
        // records in the order storage listed them are evicted.
        val excessLastResorts =
            if (quotaMaxLastResortPerIdentity <= 0) {
                0
            } else {
                lastResorts.size - quotaMaxLastResortPerIdentity + 1
            }
        if (excessLastResorts <= 0) return emptyList()
        return lastResorts.take(excessLastResorts).map { it.keyPackageRef }
    }

    // Returns Nothing so callers can use it as a statement that ends control flow. Only the first
    // 12 hex characters of the identity are logged.
    private fun rejectQuota(stablePubkey: PubKey): Nothing {
        log("cordn quota rejection: ${stablePubkey.hex.take(12)}…")
        throw ToolErrorException("Key package quota exceeded")
    }

    // ---- kp_list ---------------------------------------------------------------------------

    private suspend fun listAvailableKeyPackages(args: JsonObject): JsonObject {
        // Without a limit the whole filtered list comes back in one response. A cursor without a
        // limit is rejected, since paging needs a page size.
        val cursor = optionalCursor(args)
        val limit = optionalPageLimit(args)
        val rawSearch = optionalSearch(args)
        if (limit == null && cursor != null) throw InvalidParamsException("cursor requires limit")
        // Search strings are only normalized after the structural checks pass, so a malformed
        // pubkey is a tool error rather than InvalidParams.
        val search = rawSearch?.let { normalizeSearch(it) }

        if (limit == null) {
            return buildJsonObject {
                put(
                    "keyPackages",
                    buildJsonArray {
                        storage.listAllKeyPackages(search).forEach { add(availableKeyPackage(it)) }
                    },
                )
            }
        }

        // On the first page the exclusive upper bound is the newest sequence plus one. For
        // example, if the newest sequence is 42, the bound is 43 and sequence 42 is included.
        val chunk = cursor?.let { StorageCursor.decode(it) } ?: StorageCursor(0L, storage.getLastKeyPackageSequence() + 1)
        // Pages are read newest-first. fetchPage treats the collector's running position as the
        // exclusive upper bound and falls back to the chunk's beforeSequence on the first fetch.
        val collector = PageCollector<PublishedKeyPackageRecord>(limit)
        val page =
            collector.collect(
                initialAfterSequence = chunk.beforeSequence,
                fetchPage = { startAfter, pageLimit ->
                    storage.pageAllKeyPackages(
                        afterSequence = chunk.afterSequence,
                        beforeSequence = startAfter ?: chunk.beforeSequence,
                        limit = pageLimit,
                        stablePubkeys = search,
                        descending = true,
                    )
                },
                cursorOf = { it.sequence },
                toWire = { availableKeyPackage(it) },
            )
        return buildJsonObject {
            put("keyPackages", JsonArray(collector.items))
            val last = page.last
            // The continuation moves the upper bound down to the last returned sequence. For
            // example, after returning 42 and 41, the next page reads strictly below 41.
            if (last != null && page.hasMore) {
                put("next", storageNext(StorageCursor(afterSequence = 0L, beforeSequence = last.sequence), limit, search))
            }
        }
    }

    /** The `next` object for a storage-backed page: the continuation cursor plus the client's `limit`
     * (and `search`, for kp_list). */
    private fun storageNext(
        cursor: StorageCursor,
        limit: Int,
        search: List<PubKey>? = null,
    ): JsonObject =
        buildJsonObject {
            // Echoes the normalized hex keys rather than the raw inputs, so a continuation request
            // repeats the same filter in canonical form.
            search?.let { put("search", buildJsonArray { it.forEach { pub -> add(JsonPrimitive(pub.hex)) } }) }
            put("cursor", cursor.encode())
            put("limit", limit)
        }

    /**
     * Parse the optional kp_list `search`: up to 500 non-empty hex-pubkey / npub strings. Returns null
     * when absent.
     */
    private fun optionalSearch(obj: JsonObject): List<String>? {
        // An explicit empty array is rejected, while an absent or null search means "no filter".
        val array = optionalArray(obj, "search") ?: return null
        if (array.isEmpty()) throw InvalidParamsException("search must have at least 1 items")
        requireAtMost(array, "search", CoordinatorLimits.MAX_COORDINATOR_SEARCH_PUBKEYS)
        return array.map { element ->
            val primitive = element as? JsonPrimitive
            if (primitive == null || !primitive.isString || primitive.content.isEmpty()) {
                throw InvalidParamsException("search[] must be a non-empty string")
            }
            // Each entry is capped at a fixed 256 characters, which is separate from the
            // identifier cap.
            if (primitive.content.length > 256) {
                throw InvalidParamsException("search[] must be at most 256 characters")
            }
            primitive.content
        }
    }

    /**
     * Normalize search inputs (bare hex pubkeys / `npub` references) to canonical [PubKey]s,
     * de-duplicated. An invalid reference is a tool-level domain error.
     */
    private fun normalizeSearch(values: List<String>): List<PubKey> {
        // The LinkedHashSet drops repeated keys while keeping the order in which each key first
        // appeared.
        val seen = LinkedHashSet<PubKey>()
        for (value in values) {
            // Input is trimmed and lowercased before Bech32.normalizePubkey. A null from
            // normalization or from parsing becomes a tool error.
            val normalized =
                Bech32.normalizePubkey(value.trim().lowercase())
                    ?.let { PubKey.parse(it) }
                    ?: throw ToolErrorException("Invalid pubkey reference: expected a 64-char hex pubkey or an npub")
            seen.add(normalized)
        }
        return seen.toList()
    }

    // The listing view leaves out the key package bytes and the publication event. Those are
    // returned only by kp_take.
    internal fun availableKeyPackage(r: PublishedKeyPackageRecord): JsonObject =
        buildJsonObject {
            put("pk", r.stablePubkey.hex)
            put("kp_ref", r.keyPackageRef)
            put("last_resort", r.isLastResort)
            put("at", r.publishedAt)
        }

    // ---- kp_take ---------------------------------------------------------------------------

    /** `kp_take` — atomically get-and-delete the addressed key package. */
    private suspend fun consumeKeyPackage(args: JsonObject): JsonObject {
        // Consumption is by ref alone and does not check which client is calling. A missing ref
        // returns keyPackage: null rather than an error.
        val id = requireIdentifier(args, "id")
        val taken = storage.consumeKeyPackage(id)
        return buildJsonObject {
            put(
                "keyPackage",
                taken?.let {
                    buildJsonObject {
                        put("pk", it.stablePubkey.hex)
                        put("kp_ref", it.keyPackageRef)
                        put("last_resort", it.isLastResort)
                        put("at", it.publishedAt)
                        // The stored event bytes are parsed back into JSON so the client receives
                        // the event as an object, not as a string.
                        put("event", Json.parseToJsonElement(it.publicationEventJson.decodeToString()))
                    }
                } ?: JsonNull,
            )
        }
    }

    // ---- kp_remove -------------------------------------------------------------------------

    /** `kp_remove` — remove caller-owned refs, all validated before any removal. */
    private suspend fun removeKeyPackages(
        args: JsonObject,
        ctx: RequestContext,
    ): JsonObject {
        // Requires between 1 and MAX_COORDINATOR_REMOVAL_REFS_PER_REQUEST string refs, each within
        // the identifier length cap.
        val array = requireAtMost(requireArray(args, "kp_refs", minItems = 1), "kp_refs", CoordinatorLimits.MAX_COORDINATOR_REMOVAL_REFS_PER_REQUEST)
        val refs =
            array.map { element ->
                val primitive = element as? JsonPrimitive
                if (primitive == null || !primitive.isString || primitive.content.isEmpty()) {
                    throw InvalidParamsException("kp_refs must contain non-empty strings")
                }
                if (primitive.content.length > CoordinatorLimits.MAX_COORDINATOR_IDENTIFIER_CHARS) {
                    throw InvalidParamsException("kp_refs[] must be at most 256 characters")
                }
                primitive.content
            }
        // Every ref is looked up and its owner checked before anything is deleted. One unknown or
        // foreign ref fails the whole request with nothing removed.
        val authorized =
            refs.map { ref ->
                val record = storage.getKeyPackage(ref) ?: throw ToolErrorException("Unknown key package ref: $ref")
                if (record.stablePubkey != ctx.clientPubkey) {
                    throw ToolErrorException("Unauthorized key package ref: $ref")
                }
                record
            }
        return buildJsonObject {
            put(
                "kp_refs",
                buildJsonArray {
                    // Returns the ref storage reports as removed, or the requested ref if storage
                    // returns null. Each authorized ref appears once per occurrence in the input.
                    authorized.forEach { record ->
                        add(JsonPrimitive(storage.removeKeyPackage(record.keyPackageRef)?.keyPackageRef ?: record.keyPackageRef))
                    }
                },
            )
        }
    }

    // ---- welcome_take (per-account) --------------------------------------------------------

    private suspend fun fetchPendingWelcomes(
        args: JsonObject,
        ctx: RequestContext,
    ): JsonObject {
        // Each acknowledgement names a kp_ref and its at timestamp. requireLong does not require
        // at to be positive.
        val consumedArray = optionalArray(args, "consumed")?.let { requireAtMost(it, "consumed", CoordinatorLimits.MAX_COORDINATOR_ACKS_PER_REQUEST) }
        val consumed =
            consumedArray?.map { element ->
                val c = asObject(element, "consumed[]")
                ConsumedWelcomeRef(requireIdentifier(c, "kp_ref"), requireLong(c, "at"))
            } ?: emptyList()
        val cursor = optionalCursor(args)
        val limit = optionalPageLimit(args)
        if (limit == null && cursor != null) throw InvalidParamsException("cursor requires limit")
        // Acknowledgements are accepted only on the first page, so they are applied once per
        // paging run.
        if (cursor != null && consumedArray != null) throw InvalidParamsException("consumed requires the first page")

        if (limit == null) {
            // In the unpaged path, storage gets the acknowledgements together with the fetch. The
            // paged path consumes them first and then reads.
            val welcomes = storage.fetchPendingWelcomes(ctx.clientPubkey, consumed)
            return buildJsonObject {
                put("welcomes", buildJsonArray { welcomes.forEach { add(pendingWelcome(it)) } })
            }
        }

        if (consumed.isNotEmpty()) storage.consumePendingWelcomes(ctx.clientPubkey, consumed)
        // The upper bound is fixed on the first page at the client's newest welcome sequence plus
        // one. Welcomes queued during paging wait for the next run.
        val chunk = cursor?.let { StorageCursor.decode(it) } ?: StorageCursor(0L, storage.getLastWelcomeSequence(ctx.clientPubkey) + 1)
        val collector = PageCollector<WelcomeQueueRecord>(limit)
        val page =
            collector.collect(
                initialAfterSequence = chunk.afterSequence,
                fetchPage = { startAfter, pageLimit ->
                    storage.pagePendingWelcomes(ctx.clientPubkey, afterSequence = startAfter ?: 0L, beforeSequence = chunk.beforeSequence, limit = pageLimit)
                },
                cursorOf = { it.sequence },
                toWire = { pendingWelcome(it) },
            )
        return buildJsonObject {
            put("welcomes", JsonArray(collector.items))
            val last = page.last
            // Pages go oldest-first. The next cursor advances afterSequence to the last returned
            // sequence and keeps the original beforeSequence watermark.
            if (last != null && page.hasMore) {
                put(
                    "next",
                    storageNext(StorageCursor(afterSequence = last.sequence, beforeSequence = chunk.beforeSequence), limit),
                )
            }
        }
    }

    // Welcome bytes go back out as base64 under welcome_64, the same field name storeWelcome
    // accepts.
    internal fun pendingWelcome(r: WelcomeQueueRecord): JsonObject =
        buildJsonObject {
            put("kp_ref", r.keyPackageReference)
            put("welcome_64", CordnBase64.encode(r.welcomeBytes))
            put("at", r.createdAt)
            // The opaque join-after cursor is echoed only when present.
            r.joinAfterCursor?.let { put("after", it) }
        }

    // ---- welcome_store ---------------------------------------------------------------------

    private suspend fun storeWelcome(args: JsonObject): JsonObject {
        // Two identifiers are validated before the byte charge. The target key is parsed only
        // after the charge.
        val targetPubkey = requireIdentifier(args, "target_pk")
        val kpRef = requireIdentifier(args, "kp_ref")
        val welcomeB64 = requireBoundedBase64(args, "welcome_64", CoordinatorLimits.MAX_COORDINATOR_MLS_PAYLOAD_BYTES)
        chargeInboundBytes("welcome_store", welcomeB64.length)
        val after = optionalPositiveLong(args, "after")

        // A target_pk that passes the length check but does not parse as a pubkey is a tool error,
        // not InvalidParams.
        val pubkey = PubKey.parse(targetPubkey) ?: throw ToolErrorException("Invalid target_pk")
        val welcomeBytes =
            try {
                CordnBase64.assertNonEmpty(welcomeB64, "welcome_64", CoordinatorLimits.MAX_COORDINATOR_MLS_PAYLOAD_BYTES)
            } catch (_: CordnBase64.InvalidBase64Exception) {
                throw ToolErrorException("Invalid welcome_64")
            }

        try {
            MlsCodec.validateWelcomeExact(welcomeBytes)
        } catch (_: InvalidMlsException) {
            throw ToolErrorException("Invalid welcome_64")
        }

        // An exact retry returns the already queued welcome's timestamp.
        val existing = storage.findPendingWelcomes(pubkey, kpRef)
        // A resend with the same after value and identical bytes is treated as a retry. It returns
        // the stored timestamp and queues nothing new.
        val retry = existing.firstOrNull { it.joinAfterCursor == after && it.welcomeBytes.contentEquals(welcomeBytes) }
        if (retry != null) return buildJsonObject { put("at", retry.createdAt) }

        // Order the new welcome strictly after every pending welcome for this recipient and kp_ref,
        // even if the wall clock hasn't advanced.
        var createdAt = now()
        // Makes createdAt strictly greater than every pending welcome for this recipient and
        // kp_ref. For example, with pending times 1000 and 1005 and now 1003, createdAt becomes
        // 1006.
        for (w in existing) createdAt = maxOf(createdAt, w.createdAt + 1)

        val stored =
            storage.storeWelcome(
                WelcomeQueueRecord(
                    targetStablePubkey = pubkey,
                    keyPackageReference = kpRef,
                    welcomeBytes = welcomeBytes,
                    createdAt = createdAt,
                    joinAfterCursor = after,
                ),
            )
        return buildJsonObject { put("at", stored.createdAt) }
    }

    // ---- join_request_store ----------------------------------------------------------------

    private suspend fun storeJoinRequest(
        args: JsonObject,
        ctx: RequestContext,
    ): JsonObject {
        // Neither identifier is checked for format here beyond the length cap.
        val groupId = requireIdentifier(args, "gid")
        val kpRef = requireIdentifier(args, "kp_ref")

        // The caller may only file a join request with a key package it published itself.
        val keyPackage = storage.getKeyPackage(kpRef) ?: throw ToolErrorException("Unknown key package ref")
        if (keyPackage.stablePubkey != ctx.clientPubkey) {
            throw ToolErrorException("Unauthorized key package ref")
        }

        // Strictly advance the ordering key past the newest pending join request for this
        // (group, requester) when the wall clock hasn't moved.
        val existing = storage.findPendingJoinRequest(groupId, ctx.clientPubkey)
        var createdAt = now()
        // Same ordering rule as welcomes, against the one newest pending request. For example, an
        // existing 2000 with now 2000 gives 2001.
        existing?.let { createdAt = maxOf(createdAt, it.createdAt + 1) }

        val stored =
            try {
                // Any exception from storage, not just a known rejection type, becomes a
                // ToolErrorException carrying the storage message.
                storage.storeJoinRequest(JoinRequestRecord(groupId, ctx.clientPubkey, kpRef, createdAt))
            } catch (e: Exception) {
                // Map storage-layer rejections to a tool-level error with the storage message.
                throw ToolErrorException(e.message ?: "join request failed")
            }
        return buildJsonObject { put("at", stored.createdAt) }
    }

    // ---- join_request_take_many (per-group chunk) ------------------------------------------

    private suspend fun fetchManyPendingJoinRequests(args: JsonObject): JsonObject {
        // Each groups[] entry is an object with gid and an optional opaque cursor, and the list
        // holds 1 to MAX_COORDINATOR_GROUPS_PER_REQUEST entries.
        val groupArray = requireAtMost(requireArray(args, "groups", minItems = 1), "groups", CoordinatorLimits.MAX_COORDINATOR_GROUPS_PER_REQUEST)
        val groups =
            groupArray.map { element ->
                val g = asObject(element, "groups[]")
                val gid = requireIdentifier(g, "gid")
                gid to optionalCursor(g)
            }
        val gids = groups.map { it.first }
        // A group listed twice is rejected before any acknowledgement is parsed.
        requireUniqueGroups(gids)

        val consumedArray = optionalArray(args, "consumed")?.let { requireAtMost(it, "consumed", CoordinatorLimits.MAX_COORDINATOR_ACKS_PER_REQUEST) }
        val consumed =
            consumedArray?.map { element ->
                val c = asObject(element, "consumed[]")
                val gid = requireIdentifier(c, "gid")
                // pk must parse as a pubkey; an unparseable value is reported as InvalidParams.
                val pk = PubKey.parse(requireIdentifier(c, "pk")) ?: throw InvalidParamsException("consumed[].pk must be a 64-hex pubkey")
                ConsumedJoinRequestWithGroupRef(gid, pk, requireLong(c, "at"))
            } ?: emptyList()

        val limit = optionalPageLimit(args)
        val anyCursor = groups.any { it.second != null }
        if (limit == null && anyCursor) throw InvalidParamsException("cursor requires limit")
        // As with welcomes, acknowledgements are allowed only when no group carries a cursor,
        // which means the first page.
        if (consumedArray != null && anyCursor) throw InvalidParamsException("consumed requires the first page")

        // Only consume ACKs for groups actually requested.
        val requested = gids.toHashSet()
        // Every acknowledgement is checked before any is applied, so one for an unrequested group
        // rejects the whole call.
        for (c in consumed) {
            if (c.groupId !in requested) throw ToolErrorException("Consumed join request belongs to an unrequested group")
        }

        if (limit == null) {
            val requests = storage.fetchManyPendingJoinRequests(gids, consumed)
            return buildJsonObject { put("requests", buildJsonArray { requests.forEach { add(pendingJoinRequest(it)) } }) }
        }

        // Acknowledgements are applied per group, and only for groups that have at least one.
        for (gid in gids) {
            val acks = consumed.filter { it.groupId == gid }.map { ConsumedJoinRequestRef(it.requesterStablePubkey, it.createdAt) }
            if (acks.isNotEmpty()) storage.consumePendingJoinRequests(gid, acks)
        }

        data class GroupChunk(
            val gid: String,
            val value: StorageCursor,
        )
        // Each group without a cursor gets an upper watermark of its newest join-request sequence
        // plus one, fixed for the rest of the paging run.
        val chunks = groups.map { (gid, cursorInput) -> GroupChunk(gid, cursorInput?.let { StorageCursor.decode(it) } ?: StorageCursor(0L, storage.getLastJoinRequestSequence(gid) + 1)) }

        // One collector holds the limit across all groups, filled in the order the groups were
        // requested. Once a group reports more data, or the collector is full, each later group is
        // carried into next with its cursor unchanged.
        val collector = PageCollector<JoinRequestRecord>(limit)
        var drained = false
        val nextGroups =
            chunks.mapNotNull { chunk ->
                if (drained || collector.isFull) return@mapNotNull chunk
                // Example with limit 3 and groups A, B, C. If A yields 2 and is exhausted, it is
                // dropped. B yields 1 and reports more, so it is kept with afterSequence moved to
                // its last record. C is passed on untouched.
                val page =
                    collector.collect(
                        initialAfterSequence = chunk.value.afterSequence,
                        fetchPage = { startAfter, pageLimit ->
                            storage.pagePendingJoinRequests(chunk.gid, afterSequence = startAfter ?: 0L, beforeSequence = chunk.value.beforeSequence, limit = pageLimit)
                        },
                        cursorOf = { it.sequence },
                        toWire = { pendingJoinRequest(it) },
                    )
                if (!page.hasMore) return@mapNotNull null // group drained — do not carry forward
                // Marks that a group stopped early, so later groups are deferred rather than read
                // past the gap.
                drained = true
                chunk.copy(value = chunk.value.copy(afterSequence = page.last?.sequence ?: chunk.value.afterSequence))
            }

        return buildJsonObject {
            put("requests", JsonArray(collector.items))
            if (nextGroups.isNotEmpty()) {
                put(
                    "next",
                    buildJsonObject {
                        // Each carried group gets an encoded cursor, and the limit is echoed so
                        // the continuation uses the same page size.
                        put("groups", buildJsonArray { nextGroups.forEach { add(buildJsonObject { put("gid", it.gid); put("cursor", it.value.encode()) }) } })
                        put("limit", limit)
                    },
                )
            }
        }
    }

    internal fun pendingJoinRequest(r: JoinRequestRecord): JsonObject =
        buildJsonObject {
            put("gid", r.groupId)
            put("pk", r.requesterStablePubkey.hex)
            put("kp_ref", r.keyPackageRef)
            put("at", r.createdAt)
        }

    // ---- msg_post --------------------------------------------------------------------------

    private suspend fun postGroupMessage(args: JsonObject): JsonObject {
        // The size check on msg_64 and the gid check both run before the byte charge. Decoding
        // happens only after the charge.
        val messageB64 = requireBoundedBase64(args, "msg_64", CoordinatorLimits.MAX_COORDINATOR_MLS_PAYLOAD_BYTES)
        val groupId = requireIdentifier(args, "gid")
        chargeInboundBytes("msg_post", messageB64.length)
        val messageBytes =
            try {
                CordnBase64.assertNonEmpty(messageB64, "msg_64", CoordinatorLimits.MAX_COORDINATOR_MLS_PAYLOAD_BYTES)
            } catch (_: CordnBase64.InvalidBase64Exception) {
                throw ToolErrorException("Invalid msg_64")
            }
        // The message bytes are stored without MLS parsing. Storage assigns the cursor, and
        // createdAt is the current wall clock.
        val record = storage.appendGroupMessage(groupId, messageBytes, now())
        // The hook runs after the append and while the dispatch lock is still held. If it throws,
        // the call fails even though the message is already stored.
        onGroupMessagePosted(record)
        return buildJsonObject {
            put("cursor", record.cursor)
            put("gid", record.groupId)
            put("at", record.createdAt)
        }
    }

    // ---- msg_fetch_many (per-group chunk) --------------------------------------------------

    /**
     * Parse and validate the per-group read set shared by `msg_fetch_many` / `msg_sub_many`. Each
     * `groups[i]` carries `gid` plus an optional `after` (exclusive lower bound); `msg_fetch_many`
     * additionally accepts an optional `before` (exclusive upper bound) when ranging a group. `gid`
     * must be non-empty, `after` a positive integer if present, and group ids unique.
     */
    private fun parseMessageGroups(
        args: JsonObject,
        allowBefore: Boolean,
    ): List<FetchGroupMessagesInput> {
        // Shared by fetch and subscribe. With allowBefore false, a before field is ignored rather
        // than rejected.
        val array = requireAtMost(requireArray(args, "groups", minItems = 1), "groups", CoordinatorLimits.MAX_COORDINATOR_GROUPS_PER_REQUEST)
        val inputs =
            array.map { element ->
                val g = asObject(element, "groups[]")
                // after and before are exclusive bounds and, when present, must be positive
                // integers.
                FetchGroupMessagesInput(
                    groupId = requireIdentifier(g, "gid"),
                    afterCursor = optionalPositiveLong(g, "after"),
                    beforeCursor = if (allowBefore) optionalPositiveLong(g, "before") else null,
                )
            }
        // Duplicate gids are rejected after every entry is parsed, so a malformed later entry is
        // reported first.
        requireUniqueGroups(inputs.map { it.groupId })
        return inputs
    }

    private suspend fun fetchManyGroupMessages(args: JsonObject): JsonObject {
        val groups = parseMessageGroups(args, allowBefore = true)
        val limit = optionalPageLimit(args)
        if (limit == null) {
            // before is only meaningful for paging, so it needs a limit.
            if (groups.any { it.beforeCursor != null }) throw InvalidParamsException("before requires limit")
            val messages = storage.fetchManyGroupMessages(groups)
            return buildJsonObject { put("messages", buildJsonArray { messages.forEach { add(wireGroupMessage(it)) } }) }
        }

        // Resolve the per-group upper watermark once, before rewriting inputs for continuation.
        val starts =
            groups.map { input ->
                val upper = input.beforeCursor ?: (storage.getGroupRouting(input.groupId)?.lastMessageCursor ?: 0L) + 1
                // The upper bound is fixed once per group: the given before, or the newest message
                // cursor plus one. A group without routing gets 1, which with a positive after
                // yields nothing.
                input.copy(beforeCursor = upper)
            }
        // Same carry-forward scheme as join requests. Groups are filled in order, exhausted groups
        // are dropped, and groups after the first partial one are deferred unchanged.
        val collector = PageCollector<GroupMessageRecord>(limit)
        var drained = false
        val nextGroups =
            starts.mapNotNull { input ->
                if (drained || collector.isFull) return@mapNotNull input
                val page =
                    collector.collect(
                        initialAfterSequence = input.afterCursor,
                        fetchPage = { startAfter, pageLimit -> storage.fetchGroupMessages(input.copy(afterCursor = startAfter, limit = pageLimit)) },
                        cursorOf = { it.cursor },
                        toWire = { wireGroupMessage(it) },
                    )
                if (!page.hasMore) return@mapNotNull null // group drained — do not carry forward
                drained = true
                input.copy(afterCursor = page.last?.cursor ?: input.afterCursor)
            }

        return buildJsonObject {
            put("messages", JsonArray(collector.items))
            if (nextGroups.isNotEmpty()) {
                put(
                    "next",
                    buildJsonObject {
                        put(
                            "groups",
                            buildJsonArray {
                                nextGroups.forEach { input ->
                                    add(
                                        buildJsonObject {
                                            put("gid", input.groupId)
                                            input.afterCursor?.let { put("after", it) }
                                            // before is always echoed, so later pages stay below
                                            // the same watermark even as new messages arrive.
                                            put("before", input.beforeCursor)
                                        },
                                    )
                                }
                            },
                        )
                        put("limit", limit)
                    },
                )
            }
        }
    }

    // Shared wire shape for fetched messages. It is public, unlike the other encoders, and may be
    // used from outside this class.
    fun wireGroupMessage(record: GroupMessageRecord): JsonObject =
        buildJsonObject {
            put("cursor", record.cursor)
            put("gid", record.groupId)
            put("msg_64", CordnBase64.encode(record.opaqueMessage))
            put("at", record.createdAt)
        }

    // ---- msg_sub_many (subscribe; dispatcher-bound) -----------------------------------------

    /**
     * Parse and validate `msg_sub_many`'s args, then hand the full group set + request context to the
     * subscribe handler. Requires the per-request progress token and open stream writer in `_meta`.
     */
    private suspend fun subscribeManyGroupMessages(
        args: JsonObject,
        ctx: RequestContext,
    ): JsonObject {
        // Arguments are fully validated before the handler or stream checks, so malformed groups
        // are InvalidParams even when no handler is bound.
        val groups = parseMessageGroups(args, allowBefore = false)
        val handler =
            subscribeHandler
                ?: throw ToolErrorException("Expected open stream writer in _meta.stream")
        // Both a missing handler and a request without a progress token or stream produce the same
        // error. The handler runs only when all three are present.
        if (ctx.progressToken == null || ctx.stream == null) {
            throw ToolErrorException("Expected open stream writer in _meta.stream")
        }
        return handler(groups, ctx)
    }

}
