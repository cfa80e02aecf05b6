package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.put
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.reflect.typeOf
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.store.blob.BlobTooLargeException

/**
 * Blossom media blob routes. Upload is authorized with a Blossom `upload` token and is
 * strictly member-only: the signed event must carry an `["x", <claimed blob sha256>]` tag
 * matching the `X-SHA-256` header so the signature binds those exact bytes, and be signed by
 * a relay member. The content type is a strict sniffed allowlist (images + video) and the
 * body is size-capped.
 *
 * Serving is open-by-address (public, cacheable, `nosniff`, default-src 'none') with byte
 * `Range` support, unless [MediaOptions.requireGetAuth] demands a `get` Authorization.
 */
internal fun Route.mediaRoutes(
    options: MediaOptions,
    wallclockMillis: () -> Long,
) {
    put("/media/upload") { handleMediaUpload(options, wallclockMillis) }
    get("/media/{name}") { serveMedia(options, wallclockMillis, body = true) }
    head("/media/{name}") { serveMedia(options, wallclockMillis, body = false) }
}

@Suppress("ReturnCount")
private suspend fun RoutingContext.handleMediaUpload(
    options: MediaOptions,
    wallclockMillis: () -> Long,
) {
    // 1. Blossom authorization for the `upload` action against the addressed host.
    val auth = BlossomAuthValidator.validate(
        header = call.request.headers[HttpHeaders.Authorization],
        verb = "upload",
        hostDomain = mediaHostDomain(call),
        nowSeconds = wallclockMillis() / 1000,
    )
    if (auth !is BlossomAuth.Ok) {
        call.respondJsonError(HttpStatusCode.Unauthorized, "authentication failed")
        return
    }
    val event = auth.event
    // 2. Strictly member-only: an authenticated non-member is forbidden, not just anonymous.
    if (!options.isMember(event.pubkey)) {
        call.respondJsonError(HttpStatusCode.Forbidden, "restricted: not a relay member")
        return
    }
    val claimedSha = call.request.headers["X-SHA-256"]
    if (claimedSha == null || claimedSha.length != 64 || claimedSha.hexToBytesStrict() == null) {
        call.respondJsonError(HttpStatusCode.BadRequest, "X-SHA-256 header is required (64 lowercase hex chars)")
        return
    }
    // 3. Bind the signature to this digest through the token's x tag.
    if (!BlossomAuthValidator.hasXTag(event, claimedSha)) {
        call.respondJsonError(HttpStatusCode.Unauthorized, "authentication failed")
        return
    }
    // 4. Reject an oversized declared length before touching the body.
    val declaredLength = call.request.headers[HttpHeaders.ContentLength]?.toLongOrNull()
    // A missing or unparsable Content-Length passes this check. The size cap is then enforced
    // while the body streams into the spool.
    if (declaredLength != null && declaredLength > options.maxBytes) {
        call.respondJsonError(HttpStatusCode.PayloadTooLarge, "media exceeds the ${options.maxBytes}-byte limit")
        return
    }
    val declaredMime = call.request.headers[HttpHeaders.ContentType]
        ?.substringBefore(';')?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    // The spool is created with the same cap, so an oversized body is cut off during streaming.
    val tempFile = options.blobStore.beginUpload(options.maxBytes)
    var detectedMime: String? = null
    val sha = try {
        // 5. Stream the body into a bounded spool, sniffing the REAL type from the first bytes.
        val channel = call.receiveNullable<ByteReadChannel>()
            ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
        withContext(blockingQueryDispatcher) {
            val buffer = ByteArray(IO_CHUNK)
            var sniffed = false
            while (true) {
                val read = channel.readAvailable(buffer, 0, buffer.size)
                if (read == -1) break
                if (read > 0) {
                    if (!sniffed) {
                        // Sniffing reads at most the first 16 bytes of the first non-empty read. A
                        // first read shorter than a signature makes matchesAt return false, so the
                        // upload is rejected.
                        detectedMime = sniffedMediaType(buffer.copyOf(read.coerceAtMost(16)), declaredMime)
                        sniffed = true
                        // First-byte rejection: non-media never reaches the upload write.
                        if (detectedMime == null) throw MediaTypeRejected()
                    }
                    tempFile.write(buffer, 0, read)
                }
            }
        }
        // finish() returns the content digest that is compared with the claimed X-SHA-256 below.
        withContext(blockingQueryDispatcher) { tempFile.finish() }
    } catch (_: MediaTypeRejected) {
        tempFile.abort()
        call.respondJsonError(HttpStatusCode.UnsupportedMediaType, "media must be an image or video")
        return
    } catch (_: BlobTooLargeException) {
        call.respondJsonError(HttpStatusCode.PayloadTooLarge, "media exceeds the ${options.maxBytes}-byte limit")
        return
    } catch (cause: Throwable) {
        tempFile.abort()
        throw cause
    }
    // 6. The claimed x is only a gate: the CONTENT must hash to it.
    if (sha != claimedSha) {
        tempFile.abort()
        call.respondJsonError(HttpStatusCode.BadRequest, "X-SHA-256 header does not match the request body")
        return
    }
    // detectedMime is set on every successful path, because a null sniff throws. The later
    // fallbacks only type the expression.
    val mime = detectedMime ?: declaredMime ?: "application/octet-stream"
    val result = withContext(blockingQueryDispatcher) {
        tempFile.store(
            owner = event.pubkey,
            mime = mime,
        )
    }
    // A configured public base URL takes precedence over one derived from the request, and a
    // trailing slash is stripped so the path joins cleanly.
    val base = options.publicBaseUrl?.trimEnd('/') ?: call.publicBaseUrl()
    val descriptor = buildJsonObject {
        // The URL includes an extension for the stored type, and serving strips it again when it
        // parses the name.
        put("url", "$base/media/${result.meta.sha256Hex}${mediaExtensionFor(mime)}")
        put("sha256", result.meta.sha256Hex)
        put("size", result.meta.size)
        put("type", mime)
        put("uploaded", result.ownerUploaded)
    }
    call.respondText(descriptor.toString(), ContentType.Application.Json)
}

@Suppress("ReturnCount")
private suspend fun RoutingContext.serveMedia(
    options: MediaOptions,
    wallclockMillis: () -> Long,
    body: Boolean,
) {
    val name = call.parameters["name"]
    if (name == null) {
        call.respondJsonError(HttpStatusCode.NotFound, "not found")
        return
    }
    // `{sha256}.thumb.png` style derivative names are rejected explicitly rather than
    // collapsing onto the sha's base blob via the permissive prefix parse below.
    if (name.contains(".thumb.")) {
        call.respondJsonError(HttpStatusCode.NotFound, "not found")
        return
    }
    // Any extension after the first dot is ignored for lookup. `{sha}.jpg` and `{sha}.png` resolve
    // to the same blob.
    val sha256 = name.substringBefore('.') // {sha256} or the base blob of a {sha256}{ext} URL
    if (sha256.length != 64 || sha256.hexToBytesStrict() == null) {
        call.respondJsonError(HttpStatusCode.NotFound, "not found")
        return
    }
    if (options.requireGetAuth) {
        val auth = BlossomAuthValidator.validate(
            header = call.request.headers[HttpHeaders.Authorization],
            verb = "get",
            hostDomain = mediaHostDomain(call),
            nowSeconds = wallclockMillis() / 1000,
        )
        if (auth !is BlossomAuth.Ok) {
            call.respondJsonError(HttpStatusCode.Unauthorized, "authentication failed")
            return
        }
    }
    val meta = withContext(blockingQueryDispatcher) { options.blobStore.meta(sha256) }
    if (meta == null) {
        call.respondJsonError(HttpStatusCode.NotFound, "not found")
        return
    }
    // A stored mime string that does not parse is served as application/octet-stream instead of
    // failing the request.
    val contentType = try {
        ContentType.parse(meta.mime)
    } catch (_: Exception) {
        ContentType.Application.OctetStream
    }
    val disposition = when {
        // Only image, video and audio types render inline. Any other stored type is sent as a
        // download.
        meta.mime.startsWith("image/") || meta.mime.startsWith("video/") || meta.mime.startsWith("audio/") ->
            "inline"
        else -> "attachment"
    }
    call.response.headers.append(HttpHeaders.AcceptRanges, "bytes")
    // Blobs are addressed by their content hash, so one URL always names the same bytes and a
    // year-long immutable cache is allowed.
    call.response.headers.append(HttpHeaders.CacheControl, "public, max-age=31536000, immutable")
    call.response.headers.append("Content-Security-Policy", "default-src 'none'")
    call.response.headers.append("X-Content-Type-Options", "nosniff")
    call.response.headers.append(HttpHeaders.ContentDisposition, disposition)

    val range = call.request.headers[HttpHeaders.Range]?.let { parseByteRange(it, meta.size) }
    if (range == RANGE_UNSATISFIABLE) {
        call.response.headers.append(HttpHeaders.ContentRange, "bytes */${meta.size}")
        call.respondJsonError(HttpStatusCode.RequestedRangeNotSatisfiable, "range not satisfiable")
        return
    }
    // Without a range the window is the whole blob, offset 0 through size - 1. An empty blob gives
    // end = -1, and the next line clamps the length to 0 rather than -1.
    val (offset, end) = range ?: (0L to meta.size - 1)
    val length = (end - offset + 1).coerceAtLeast(0)
    val status = if (range != null) HttpStatusCode.PartialContent else HttpStatusCode.OK
    if (range != null) call.response.headers.append(HttpHeaders.ContentRange, "bytes $offset-$end/${meta.size}")

    if (!body) {
        // HEAD sends the same status, headers and length as GET but writes no body and never opens
        // the blob.
        call.respondBytesWriter(contentType = contentType, status = status, contentLength = length) {}
        return
    }
    val reader = withContext(blockingQueryDispatcher) { options.blobStore.openBlob(sha256) }
    if (reader == null) {
        // The blob can disappear between meta and open: an honest 404, not a torn stream.
        call.respondJsonError(HttpStatusCode.NotFound, "not found")
        return
    }
    try {
        withContext(blockingQueryDispatcher) {
            call.respondBytesWriter(contentType = contentType, status = status, contentLength = length) {
                // Copy the requested byte window of the blob; a short read stops the copy early.
                writeMediaRange(offset, reader, length)
            }
        }
    } finally {
        // The reader is closed even if the response write fails or the client disconnects.
        reader.close()
    }
}

/** Sentinel the range parser returns for 416 (ranges are otherwise non-negative offsets). */
private val RANGE_UNSATISFIABLE = -1L to -1L

/**
 * The same 64 KiB chunk size is used for spooling uploads and streaming downloads.
 */
private const val IO_CHUNK = 64 * 1024

/**
 * Single-range parsing (`bytes=start-end`, `bytes=start-`, `bytes=-suffix`) →
 * `start to end` INCLUSIVE byte offsets, [RANGE_UNSATISFIABLE] (416) when the range cannot be
 * satisfied for the blob, or null for a missing/malformed/multi-range request (served as
 * a plain 200).
 */
@Suppress("ReturnCount")
private fun parseByteRange(
    header: String,
    size: Long,
): Pair<Long, Long>? {
    // A zero-size blob never gets a partial response. The header is ignored and the caller serves
    // a plain 200 with no bytes.
    if (!header.startsWith("bytes=") || size <= 0) return null
    val spec = header.removePrefix("bytes=").trim()
    // Only a single range is honoured. A multi-range header falls back to the full body instead of
    // a 416.
    if (spec.contains(',')) return null // multi-range → ignore the header
    val dash = spec.indexOf('-')
    if (dash < 0) return null
    val startPart = spec.substring(0, dash).trim()
    val endPart = spec.substring(dash + 1).trim()
    if (startPart.isEmpty() && endPart.isNotEmpty()) { // suffix form bytes=-N
        val suffix = endPart.toLongOrNull() ?: return null
        if (suffix <= 0) return RANGE_UNSATISFIABLE
        // The suffix counts from the end and is clamped at zero. For size 1000, `bytes=-200` gives
        // 800 to 999, and `bytes=-5000` gives the whole blob, 0 to 999.
        return (size - suffix).coerceAtLeast(0) to size - 1
    }
    if (startPart.isEmpty()) return null
    val start = startPart.toLongOrNull() ?: return null
    if (start >= size) return RANGE_UNSATISFIABLE
    // An end past the blob is clamped to the last byte, and a missing end means the last byte. For
    // size 1000, `bytes=500-9999` gives 500 to 999.
    val end = endPart.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
    if (end < start) return RANGE_UNSATISFIABLE
    return start to end
}

private fun ByteArray.matchesAt(vararg magic: Int, offset: Int = 0): Boolean {
    // If the array is too short for the pattern at this offset, the match fails instead of
    // indexing out of bounds.
    if (size < offset + magic.size) return false
    // Bytes are signed in Kotlin, so each is masked to 0..255 before it is compared with the
    // unsigned pattern values.
    return magic.indices.all { (this[it + offset].toInt() and 0xFF) == magic[it] }
}

/**
 * Sniffed media type from the first bytes, reconciled with the DECLARED type for the
 * ambiguous `ftyp` container family. null for everything else.
 */
private fun sniffedMediaType(
    head: ByteArray,
    declared: String?,
): String? = when {
    head.matchesAt(0x89, 0x50, 0x4E, 0x47) -> "image/png"
    head.matchesAt(0xFF, 0xD8, 0xFF) -> "image/jpeg"
    head.matchesAt(0x47, 0x49, 0x46, 0x38) -> "image/gif"
    head.matchesAt(0x52, 0x49, 0x46, 0x46) && head.matchesAt(0x57, 0x45, 0x42, 0x50, offset = 8) -> "image/webp"
    head.matchesAt(0x66, 0x74, 0x79, 0x70, offset = 4) ->
        // ISOBMFF family: a declared video/* or image/avif type is kept, anything else
        // sniffs as video/mp4.
        when {
            // Only the ISOBMFF family takes the client's declared type into account. Every other
            // signature maps to a fixed type whatever was declared.
            declared != null && (declared.startsWith("video/") || declared == "image/avif") -> declared
            else -> "video/mp4"
        }
    head.matchesAt(0x1A, 0x45, 0xDF, 0xA3) -> "video/webm"
    else -> null
}

/** The hostname the request was addressed to, without port, as passed to auth validation. */
internal fun mediaHostDomain(call: ApplicationCall): String? {
    val hostHeader = call.request.headers[HttpHeaders.Host] ?: call.request.origin.serverHost
    // Only the hostname is kept, without any port. An empty host becomes null.
    return hostHeader.substringBefore(':').takeIf { it.isNotEmpty() }
}

/**
 * Types with no listed extension get `.bin`.
 */
internal fun mediaExtensionFor(mime: String): String = when (mime) {
    "image/png" -> ".png"
    "image/jpeg" -> ".jpg"
    "image/gif" -> ".gif"
    "image/webp" -> ".webp"
    "image/avif" -> ".avif"
    "video/mp4" -> ".mp4"
    "video/webm" -> ".webm"
    "video/quicktime" -> ".mov"
    else -> ".bin"
}
