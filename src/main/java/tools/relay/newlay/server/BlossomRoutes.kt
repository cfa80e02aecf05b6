/*
 * Serves Blossom blob reads, writes, deletes and listings, with blob bytes held in a BlobStore and
 * blocking store calls moved onto blockingQueryDispatcher. GET and HEAD map the path to a sha256
 * and read metadata, then stream the blob. Upload and mirror share one write path: blossomAuth
 * checks the token, spool streams the body into a BlobStore.Upload and returns its hash, the
 * token's x tag must name that hash, and storeAndDescribe commits the claim and answers with a
 * JSON descriptor. Once beginUpload has run, each refusal aborts the upload before it answers.
 * runCordnMaintenance is a separate sweep over cordn claims.
 */
package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.put
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.KeyedRateLimiter
import tools.relay.newlay.policy.config.CordnBlobSettings
import tools.relay.newlay.store.blob.BlobClaimClass
import tools.relay.newlay.store.blob.BlobMeta
import tools.relay.newlay.store.blob.BlobStore
import tools.relay.newlay.store.blob.BlobTooLargeException

/**
 * The Blossom blob server: GET/HEAD `/<sha256>[.ext]`, PUT `/upload`, DELETE `/<sha256>`,
 * GET `/list/<pubkey>` and, when mirroring is on and a [MirrorFetcher] is set, PUT `/mirror`.
 * Writes carry a kind-24242 token ([BlossomAuthValidator]) whose `x` tag names the blob.
 * Uploads and mirrors are for members ([BlossomOptions.isMember]); with [BlossomOptions.cordn]
 * a non-member may still upload a sealed cordn blob within its caps and quotas.
 */
internal fun Route.blossomRoutes(
    options: BlossomOptions,
    wallclockMillis: () -> Long = blossomClock,
    realIpHeader: String?,
) {
    get("/{name}") { serveBlob(options, body = true) }
    // HEAD reuses serveBlob without a body, so only the size and type are read and the blob file
    // is never opened.
    head("/{name}") { serveBlob(options, body = false) }
    put("/upload") { handleUpload(options, wallclockMillis, realIpHeader) }
    delete("/{name}") {
        // A name that is not a sha256 once its extension is dropped gets 404, not 400, the same
        // answer GET gives.
        val sha = blobSha(call) ?: return@delete call.respondJsonError(HttpStatusCode.NotFound, "not found")
        // A null result means blossomAuth has already answered 401 or 403, so the route only
        // returns.
        val event = blossomAuth("delete", wallclockMillis) ?: return@delete
        if (!BlossomAuthValidator.hasXTag(event, sha)) {
            return@delete call.respondJsonError(HttpStatusCode.Forbidden, "authorization x tag does not name this blob")
        }
        // Only the caller's own claim goes; the file stays while another owner still claims it.
        if (options.blobStore.delete(sha, event.pubkey)) call.respond(HttpStatusCode.OK)
        else call.respondJsonError(HttpStatusCode.NotFound, "not found")
    }
    get("/list/{pubkey}") {
        // A pubkey that PubKey.parse rejects answers 400 before any token is checked.
        val owner = call.parameters["pubkey"]?.let(PubKey::parse)
            ?: return@get call.respondJsonError(HttpStatusCode.BadRequest, "invalid pubkey")
        // With requireListAuth off, anyone may list any owner's blobs without a token.
        if (options.requireListAuth) {
            val event = blossomAuth("list", wallclockMillis) ?: return@get
            if (!options.isMember(event.pubkey)) return@get call.respondJsonError(HttpStatusCode.Forbidden, "restricted: not a relay member")
        }
        val q = call.request.queryParameters
        // A missing or non-numeric limit gives 100; numbers are clamped, so 5000 becomes 1000 and
        // 0 becomes 1.
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 100
        val blobs = withContext(blockingQueryDispatcher) {
            options.blobStore.list(owner, q["cursor"], limit, q["since"]?.toLongOrNull(), q["until"]?.toLongOrNull())
        }
        val baseUrl = blossomBaseUrl(call, options)
        call.respondText(JsonArray(blobs.map { blobDescriptor(baseUrl, it.meta, it.uploaded) }).toString(), ContentType.Application.Json)
    }
    // PUT /mirror is registered only when a fetcher exists and mirroring is enabled; otherwise no
    // mirror route is added.
    options.mirrorFetcher?.takeIf { options.mirrorEnabled }?.let { fetcher ->
        put("/mirror") { handleMirror(options, fetcher, wallclockMillis) }
    }
}

/** The configured public base URL, else the one the request was addressed to; no trailing slash. */
internal fun blossomBaseUrl(call: ApplicationCall, blossom: BlossomOptions): String =
    blossom.publicBaseUrl?.trimEnd('/') ?: call.publicBaseUrl()

/** `<base>/<sha256><ext>`; the extension follows the stored type and is ignored when served. */
internal fun blobUrl(baseUrl: String, sha256Hex: String, mime: String): String =
    "$baseUrl/$sha256Hex${mediaExtensionFor(mime)}"

/** The cordn blob profile of `[blossom]`; null while `cordn_mode` is off. */
internal fun cordnBlobOptions(settings: CordnBlobSettings): CordnBlobOptions? =
    if (!settings.enabled) null else CordnBlobOptions(
        maxBlobBytes = settings.maxBlobBytes,
        quotaBytes = settings.quotaBytes,
        quotaBlobs = settings.quotaBlobs,
        totalBytes = settings.totalBytes,
        idleTtlSeconds = settings.idleTtlDays * SECONDS_PER_DAY,
        ipLimiter = KeyedRateLimiter(settings.ipUploadsPerHour, settings.ipBytesPerHour),
        media = if (settings.allowMedia) {
            // Day settings become seconds here, so a media TTL of 7 days is stored as 604,800.
            CordnMediaOptions(settings.mediaMaxBlobBytes, settings.mediaTotalBytes, settings.mediaTtlDays * SECONDS_PER_DAY)
        } else null,
    )

/**
 * The cordn part of the Blossom sweep: drops the sealed-document claims of owners idle past
 * [CordnBlobOptions.idleTtlSeconds] and sealed-media claims older than their TTL (0 = keep).
 */
internal suspend fun runCordnMaintenance(options: BlossomOptions, nowMillis: Long) {
    val cordn = options.cordn ?: return
    // Integer division gives whole seconds to match the TTLs, which are in seconds.
    val nowSeconds = nowMillis / 1000
    // The cutoff passed is now minus the TTL: at 10,000,000 s with a one-day TTL it is 9,913,600;
    // a TTL of 0 skips the reap.
    if (cordn.idleTtlSeconds > 0) options.blobStore.reapIdleSealed(nowSeconds - cordn.idleTtlSeconds)
    cordn.media?.takeIf { it.ttlSeconds > 0 }?.let { options.blobStore.reapExpiredMedia(nowSeconds - it.ttlSeconds) }
}

private suspend fun RoutingContext.serveBlob(options: BlossomOptions, body: Boolean) {
    val sha = blobSha(call) ?: return call.respondJsonError(HttpStatusCode.NotFound, "not found")
    val meta = withContext(blockingQueryDispatcher) { options.blobStore.meta(sha) }
        ?: return call.respondJsonError(HttpStatusCode.NotFound, "not found")
    // A stored type that ContentType.parse rejects is served as octet-stream rather than failing
    // the response.
    val contentType = try {
        ContentType.parse(meta.mime)
    } catch (_: Exception) {
        ContentType.Application.OctetStream
    }
    if (!body) return call.respond(HeadBlobContent(meta.size, contentType))
    // The blob can be gone between the metadata read and the open, which gives the second 404.
    val reader = withContext(blockingQueryDispatcher) { options.blobStore.openBlob(sha) }
        ?: return call.respondJsonError(HttpStatusCode.NotFound, "not found")
    // The finally closes the reader whether the stream completes, fails or is cancelled.
    try {
        call.respondBytesWriter(contentType, HttpStatusCode.OK, meta.size) { writeBlob(reader) }
    } finally {
        reader.close()
    }
}

@Suppress("ReturnCount")
private suspend fun RoutingContext.handleUpload(
    options: BlossomOptions,
    wallclockMillis: () -> Long,
    realIpHeader: String?,
) {
    val event = blossomAuth("upload", wallclockMillis) ?: return
    // Members upload anything; a non-member only a sealed cordn blob, when cordn is configured.
    val cordn = if (options.isMember(event.pubkey)) null else options.cordn
        ?: return call.respondJsonError(HttpStatusCode.Forbidden, "restricted: not a relay member")
    // Only the cordn path checks token lifetime; a token without expiration counts as
    // Long.MAX_VALUE and so is always too long-lived.
    if (cordn != null && (event.expiration ?: Long.MAX_VALUE) - event.createdAt > CordnBlobOptions.MAX_TOKEN_LIFETIME_SECONDS) {
        return call.respondJsonError(
            HttpStatusCode.Unauthorized,
            "authorization lifetime exceeds ${CordnBlobOptions.MAX_TOKEN_LIFETIME_SECONDS} seconds",
        )
    }
    // Non-members are capped by cordn's maxAnyBlobBytes, members by maxBlobBytes.
    val maxBytes = cordn?.maxAnyBlobBytes ?: options.maxBlobBytes
    val declaredLength = call.request.headers[HttpHeaders.ContentLength]?.toLongOrNull()
    // Content-Length only refuses early; without the header the same cap, given to beginUpload, is
    // enforced while spooling.
    if (declaredLength != null && declaredLength > maxBytes) {
        return call.respondJsonError(HttpStatusCode.PayloadTooLarge, "blob exceeds the $maxBytes-byte limit")
    }
    // mimeOf drops parameters and case, so "Image/PNG; charset=x" becomes "image/png".
    val mime = mimeOf(call.request.headers[HttpHeaders.ContentType])
    // The cordn path skips the MIME allowlist; its body is judged by the sniffer instead.
    if (cordn == null && !mimeAllowed(options, mime)) {
        return call.respondJsonError(HttpStatusCode.UnsupportedMediaType, "type ${mime ?: "(none)"} is not accepted")
    }
    // Media shape sniffing runs only when media options exist.
    val sniffer = cordn?.let { CordnSniffer(it.media != null) }
    val upload = options.blobStore.beginUpload(maxBytes)
    val channel = call.receiveChannel()
    // Each chunk reaches the sniffer before the store; null means spool has already sent 413.
    val sha = spool(upload, { channel.readAvailable(it, 0, it.size) }, sniffer?.let { it::feed }) ?: return
    // The hash is known only after spooling, so the x tag check ties the token to these exact
    // bytes.
    if (!BlossomAuthValidator.hasXTag(event, sha)) {
        upload.abort()
        return call.respondJsonError(HttpStatusCode.Forbidden, "authorization x tag does not match the blob")
    }
    // Member uploads always keep the STANDARD class.
    var claimClass = BlobClaimClass.STANDARD
    // sniffer is set whenever cordn is, so both checks pass together.
    if (cordn != null && sniffer != null) {
        claimClass = sniffer.claimClass() ?: run {
            upload.abort()
            return call.respondJsonError(HttpStatusCode.UnsupportedMediaType, "not a sealed blob: ${sniffer.reason}")
        }
        // Quotas use the spooled size, not the declared Content-Length.
        val refusal = withContext(blockingQueryDispatcher) {
            cordnRefusal(cordn, options.blobStore, event.pubkey, claimClass, upload.size)
        }
        if (refusal != null) {
            upload.abort()
            return call.respondJsonError(HttpStatusCode.PayloadTooLarge, refusal)
        }
        // The IP limiter is charged only after quotas pass; without a limiter the decision is
        // null, which is not Denied.
        val decision = cordn.ipLimiter?.tryAcquire(clientIp(call, realIpHeader), upload.size, wallclockMillis())
        if (decision is KeyedRateLimiter.Decision.Denied) {
            upload.abort()
            // Retry-After must be appended before the response is sent.
            call.response.headers.append(HttpHeaders.RetryAfter, decision.retryAfterSeconds.toString())
            return call.respondJsonError(HttpStatusCode.TooManyRequests, "rate-limited: too many cordn uploads from your IP")
        }
    }
    storeAndDescribe(options, upload, event.pubkey, mime, claimClass)
}

@Suppress("ReturnCount")
private suspend fun RoutingContext.handleMirror(
    options: BlossomOptions,
    fetcher: MirrorFetcher,
    wallclockMillis: () -> Long,
) {
    // Mirroring takes an "upload" token and is open only to members, with no cordn path.
    val event = blossomAuth("upload", wallclockMillis) ?: return
    if (!options.isMember(event.pubkey)) return call.respondJsonError(HttpStatusCode.Forbidden, "restricted: not a relay member")
    // Invalid JSON, a non-object body, or a url that is missing, null or not a primitive all fall
    // to the 400.
    val url = try {
        Json.parseToJsonElement(call.receiveText()).jsonObject["url"]?.jsonPrimitive?.contentOrNull
    } catch (_: Exception) {
        null
    } ?: return call.respondJsonError(HttpStatusCode.BadRequest, "body must be a JSON object with a url")
    // A blocked fetch gives 403, any other failure or a null result 502; cancellation is rethrown
    // so it is not reported as 502.
    val fetched = try {
        fetcher.fetch(url)
    } catch (e: MirrorBlockedException) {
        return call.respondJsonError(HttpStatusCode.Forbidden, "mirror refused: ${e.message}")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return call.respondJsonError(HttpStatusCode.BadGateway, "mirror fetch failed: ${e.message}")
    } ?: return call.respondJsonError(HttpStatusCode.BadGateway, "mirror fetch failed")
    // use closes the fetched body on every return below, including early refusals.
    fetched.body.use { body ->
        if ((fetched.contentLength ?: 0) > options.maxBlobBytes) {
            return call.respondJsonError(HttpStatusCode.PayloadTooLarge, "blob exceeds the ${options.maxBlobBytes}-byte limit")
        }
        val mime = mimeOf(fetched.contentType)
        if (!mimeAllowed(options, mime)) {
            return call.respondJsonError(HttpStatusCode.UnsupportedMediaType, "type ${mime ?: "(none)"} is not accepted")
        }
        val upload = options.blobStore.beginUpload(options.maxBlobBytes)
        // body::read must return -1 at the end to fit spool; mirrors have no sniffer.
        val sha = spool(upload, body::read, null) ?: return
        if (!BlossomAuthValidator.hasXTag(event, sha)) {
            upload.abort()
            return call.respondJsonError(HttpStatusCode.Forbidden, "authorization x tag does not match the blob")
        }
        storeAndDescribe(options, upload, event.pubkey, mime, BlobClaimClass.STANDARD)
    }
}

/** Validates the request's token for [verb]; on failure answers 401 or 403 and returns null. */
private suspend fun RoutingContext.blossomAuth(verb: String, wallclockMillis: () -> Long): Event? =
    when (
        val auth = BlossomAuthValidator.validate(
            header = call.request.headers[HttpHeaders.Authorization],
            verb = verb,
            hostDomain = mediaHostDomain(call),
            nowSeconds = wallclockMillis() / 1000,
        )
    ) {
        is BlossomAuth.Ok -> auth.event
        is BlossomAuth.Unauthorized -> null.also { call.respondJsonError(HttpStatusCode.Unauthorized, auth.reason) }
        is BlossomAuth.Forbidden -> null.also { call.respondJsonError(HttpStatusCode.Forbidden, auth.reason) }
    }

/**
 * Streams [read] (-1 at the end) into [upload], handing each chunk to [feed], and returns the
 * sha256; null once an over-cap body was refused with 413 (the upload already aborted).
 */
private suspend fun RoutingContext.spool(
    upload: BlobStore.Upload,
    read: suspend (ByteArray) -> Int,
    feed: ((ByteArray, Int) -> Unit)?,
): String? =
    try {
        // Reads and writes both run on the blocking dispatcher, reusing one buffer.
        withContext(blockingQueryDispatcher) {
            val buffer = ByteArray(IO_CHUNK_BYTES)
            while (true) {
                val n = read(buffer)
                // Only a negative count ends the loop; a read of 0 loops again.
                if (n < 0) break
                feed?.invoke(buffer, n)
                upload.write(buffer, 0, n)
            }
            upload.finish()
        }
    } catch (e: BlobTooLargeException) {
        null.also { call.respondJsonError(HttpStatusCode.PayloadTooLarge, e.message ?: "blob too large") }
    } catch (cause: Throwable) {
        upload.abort()
        throw cause
    }

private suspend fun RoutingContext.storeAndDescribe(
    options: BlossomOptions,
    upload: BlobStore.Upload,
    owner: PubKey,
    mime: String?,
    claimClass: BlobClaimClass,
) {
    // The stored result's ownerUploaded, not the request time, becomes the descriptor's uploaded
    // field.
    val stored = withContext(blockingQueryDispatcher) { upload.store(owner, mime, claimClass) }
    val descriptor = blobDescriptor(blossomBaseUrl(call, options), stored.meta, stored.ownerUploaded)
    call.respondText(descriptor.toString(), ContentType.Application.Json)
}

/** A cordn blob's cap or quota it would break, or null when it fits. */
private suspend fun cordnRefusal(
    cordn: CordnBlobOptions,
    store: BlobStore,
    owner: PubKey,
    claimClass: BlobClaimClass,
    size: Long,
): String? {
    val media = cordn.media
    // Sealed media skips the per-owner quotas, checking only the media cap and the shared media
    // total.
    if (claimClass == BlobClaimClass.SEALED_MEDIA && media != null) {
        return when {
            size > media.maxBlobBytes -> "blob exceeds the ${media.maxBlobBytes}-byte limit"
            // A totalBytes of 0 means no limit; with 1000 allowed and 900 stored, a 200-byte blob
            // is refused.
            media.totalBytes > 0 && store.mediaTotalBytes() + size > media.totalBytes -> "cordn media storage is full"
            else -> null
        }
    }
    val usage = store.sealedUsage(owner)
    return when {
        size > cordn.maxBlobBytes -> "blob exceeds the ${cordn.maxBlobBytes}-byte limit"
        // The count check uses >= because the new blob adds one: quota 10 with 10 held is refused.
        cordn.quotaBlobs > 0 && usage.count >= cordn.quotaBlobs -> "cordn blob count quota reached"
        // With a 1,000,000-byte quota and 900,000 used, a 200,000-byte blob sums to 1,100,000 and
        // is refused.
        cordn.quotaBytes > 0 && usage.bytes + size > cordn.quotaBytes -> "cordn byte quota exceeded"
        cordn.totalBytes > 0 && store.sealedTotalBytes() + size > cordn.totalBytes -> "cordn storage is full"
        else -> null
    }
}

/** Judges a cordn body as a sealed document (NIP-44 payload) or, when allowed, sealed media. */
private class CordnSniffer(allowMedia: Boolean) {
    /**
     * Both sniffers see the same bytes, so the body is read once.
     */
    private val document = SealedBlobShape.newSniffer()
    private val media = if (allowMedia) SealedMediaShape.newSniffer() else null

    fun feed(bytes: ByteArray, length: Int) {
        document.feed(bytes, 0, length)
        media?.feed(bytes, 0, length)
    }

    /** The claim class the body qualifies for, or null when neither shape admits it. */
    fun claimClass(): BlobClaimClass? = when {
        // A null finish means the shape accepted the body; the document shape wins when both
        // would.
        document.finish() == null -> BlobClaimClass.SEALED_DOCUMENT
        media != null && media.finish() == null -> BlobClaimClass.SEALED_MEDIA
        else -> null
    }

    /**
     * Only the document sniffer's failure is reported, even when media sniffing also ran.
     */
    val reason: String? get() = document.failure
}

private fun blobDescriptor(baseUrl: String, meta: BlobMeta, uploaded: Long) = buildJsonObject {
    put("url", blobUrl(baseUrl, meta.sha256Hex, meta.mime))
    put("sha256", meta.sha256Hex)
    put("size", meta.size)
    put("type", meta.mime)
    put("uploaded", uploaded)
}

/** The `<sha256>` of a `/<sha256>[.ext]` path, or null. */
private fun blobSha(call: ApplicationCall): String? =
    call.parameters["name"]?.substringBefore('.')?.takeIf(::isSha256Hex)

/**
 * An empty or blank type becomes null.
 */
private fun mimeOf(contentType: String?): String? =
    contentType?.substringBefore(';')?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

/**
 * A null allowlist accepts any type, including none.
 */
private fun mimeAllowed(options: BlossomOptions, mime: String?): Boolean =
    options.allowedMimeTypes?.contains(mime) ?: true

/**
 * One 64 KiB buffer is reused for every read of an upload.
 */
private const val IO_CHUNK_BYTES = 64 * 1024
private const val SECONDS_PER_DAY = 86_400L
