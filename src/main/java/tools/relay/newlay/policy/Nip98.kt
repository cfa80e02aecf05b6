package tools.relay.newlay.policy

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * NIP-98 HTTP Auth. A kind-27235 event pins an HTTP request to a *method*, an
 * absolute *url* (a `u` tag) and a fresh `created_at`.
 *
 * It reuses the same URL canonicalization as [Nip42] so the `u` tag and the
 * relay's advertised URLs compare across superficial differences.
 */
object Nip98 {
    const val AUTH_KIND = 27235

    /** A NIP-98 event must be signed within this much of our clock to be accepted. */
    const val DEFAULT_MAX_SKEW_MILLIS = 60 * 1000L

    sealed class Result {
        /** The authenticated public key. */
        data class Valid(val pubkey: PubKey) : Result()
        data class Invalid(val reason: String) : Result()
    }

    /**
     * Validate [event] as authorizing a request of [method] (GET, PUT, …) to a
     * URL this relay serves ([relayUrls]), at [nowMillis].
     *
     * Checks: kind [AUTH_KIND]; a `created_at` within [maxSkewMillis]; a `u` tag
     * that canonicalizes to one of [relayUrls]; and a `method` tag matching
     * [method]. The `payload` tag (a SHA-256 of the request body) is optional
     * overall, but when present it must equal [bodySha256Hex]; when
     * [requirePayload] is set it must be present.
     *
     * [method] is matched case-insensitively against the `method` tag. On
     * success the `Valid` result carries the event author's public key.
     */
    fun validate(
        event: Event,
        method: String,
        relayUrls: List<String>,
        nowMillis: Long,
        bodySha256Hex: String? = null,
        requirePayload: Boolean = false,
        maxSkewMillis: Long = DEFAULT_MAX_SKEW_MILLIS,
    ): Result {
        if (event.kind != AUTH_KIND) return Result.Invalid("auth event must be kind $AUTH_KIND")
        // Same seconds conversion as in Nip42, but with a 60-second default window, so events are
        // valid for a much shorter span.
        if (event.createdAt < (nowMillis - maxSkewMillis) / 1000L) return Result.Invalid("auth event created_at is too old")
        if (event.createdAt > (nowMillis + maxSkewMillis) / 1000L) return Result.Invalid("auth event created_at is in the future")

        val u = event.firstTagValue("u") ?: return Result.Invalid("auth event has no u tag")
        // The u tag must be absolute with a ws, wss, http or https scheme; http and https map to
        // ws and wss, so an https request URL matches a wss advertised URL.
        val target = Nip42.canonicalize(u) ?: return Result.Invalid("u tag is not a valid url")
        if (relayUrls.none { Nip42.canonicalize(it) == target }) {
            return Result.Invalid("u tag does not match this relay's url")
        }

        val requested = event.firstTagValue("method") ?: return Result.Invalid("auth event has no method tag")
        // Case-insensitive so "get" in the tag matches "GET".
        if (!requested.equals(method, ignoreCase = true)) {
            return Result.Invalid("method tag does not match the request method")
        }

        val payload = event.firstTagValue("payload")
        // A missing payload passes unless required, even when a body hash was supplied.
        if (payload == null) {
            if (requirePayload) return Result.Invalid("auth event has no payload tag")
        } else if (bodySha256Hex == null || !payload.equals(bodySha256Hex, ignoreCase = true)) {
            return Result.Invalid("payload tag does not match the request body hash")
        }
        return Result.Valid(event.pubkey)
    }
}
