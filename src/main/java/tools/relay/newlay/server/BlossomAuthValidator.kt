/*
 * Checks a Nostr-scheme Authorization header for a blob request by base64-decoding the token,
 * parsing it as an event, then checking kind, signature, timing, permitted verb and server scope
 * in that order. The first failed check decides the result: Unauthorized when the token itself is
 * unusable, Forbidden when it is valid but does not cover this request. hasXTag is a separate
 * check on an event's x tags.
 */
package tools.relay.newlay.server

import kotlin.io.encoding.Base64
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.crypto.Schnorr

object BlossomAuthValidator {

    fun validate(
        header: String?,
        verb: String,
        hostDomain: String?,
        nowSeconds: Long,
    ): BlossomAuth {
        if (header == null) return BlossomAuth.Unauthorized("missing Authorization header")
        if (!header.startsWith("Nostr ", ignoreCase = true)) {
            return BlossomAuth.Unauthorized("Authorization scheme must be Nostr")
        }
        // The prefix match ignores case but is always six characters long, so this substring drops
        // the prefix in any casing.
        val token = header.substring("Nostr ".length).trim()
        val rawJson = decodeBase64(token) ?: return BlossomAuth.Unauthorized("authorization token is not valid base64")
        val event = when (val parsed = EventCodec.parse(rawJson.decodeToString())) {
            is ParseResult.Ok -> parsed.event
            is ParseResult.IdMismatch -> return BlossomAuth.Unauthorized("authorization event id does not match its contents")
            is ParseResult.Malformed -> return BlossomAuth.Unauthorized("authorization token is not a valid nostr event: ${parsed.reason}")
        }
        if (event.kind != KIND_BLOSSOM_AUTH) {
            return BlossomAuth.Unauthorized("authorization event kind must be $KIND_BLOSSOM_AUTH")
        }
        if (!Schnorr.verify(event)) {
            return BlossomAuth.Unauthorized("authorization event signature is invalid")
        }
        // A created_at up to 60 seconds past nowSeconds is tolerated; with nowSeconds 1000, 1060
        // passes and 1061 fails.
        if (event.createdAt > nowSeconds + MAX_CLOCK_SKEW_SECONDS) {
            return BlossomAuth.Unauthorized("authorization event created_at must be in the past")
        }
        val expiration = event.firstTagValue("expiration")?.toLongOrNull()
            ?: return BlossomAuth.Unauthorized("authorization event must carry an expiration tag")
        // An expiration equal to nowSeconds already counts as expired.
        if (expiration <= nowSeconds) {
            return BlossomAuth.Unauthorized("authorization event is expired")
        }
        // Tags with fewer than two entries are skipped, and each t tag adds one permitted verb.
        val tValues = event.tags.filter { it.size >= 2 && it[0] == "t" }.map { it[1] }
        if (tValues.isEmpty()) {
            return BlossomAuth.Unauthorized("authorization event must carry a t tag")
        }
        if (verb !in tValues) {
            return BlossomAuth.Forbidden("authorization t tag does not permit '$verb'")
        }
        // Server tags are optional: with none, any host is accepted; otherwise hostDomain must
        // match one of them ignoring case, and a null host is refused.
        val serverValues = event.tags.filter { it.size >= 2 && it[0] == "server" }.map { it[1].lowercase() }
        if (serverValues.isNotEmpty()) {
            val host = hostDomain?.lowercase()
            if (host == null || host !in serverValues) {
                return BlossomAuth.Forbidden("authorization is scoped to other servers")
            }
        }
        return BlossomAuth.Ok(event)
    }

    /**
     * Compares the hex string exactly, so a digest in different letter case does not match.
     */
    fun hasXTag(event: Event, sha256Hex: String): Boolean =
        event.tags.any { it.size >= 2 && it[0] == "x" && it[1] == sha256Hex }

    // Try the URL-safe alphabet first, then the standard one; padding is optional in both.
    private fun decodeBase64(text: String): ByteArray? {
        val padding = Base64.PaddingOption.PRESENT_OPTIONAL
        return try {
            Base64.UrlSafe.withPadding(padding).decode(text)
        } catch (e: IllegalArgumentException) {
            try {
                Base64.Default.withPadding(padding).decode(text)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

    private const val KIND_BLOSSOM_AUTH = 24242
    // How far in the future created_at may lie.
    private const val MAX_CLOCK_SKEW_SECONDS = 60L
}
