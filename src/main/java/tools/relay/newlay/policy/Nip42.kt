package tools.relay.newlay.policy

import java.util.Locale

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * NIP-42 `AUTH` validation. A client that has to authenticate answers the
 * challenge this relay sent with a kind-22242 event carrying the challenge back
 * and naming this relay's URL.
 */
object Nip42 {
    const val AUTH_KIND = 22242

    /** An `AUTH` event must be signed within this much of our clock to be accepted. */
    const val DEFAULT_MAX_SKEW_MILLIS = 10 * 60 * 1000L

    sealed class Result {
        /** The authenticated public key. */
        data class Valid(val pubkey: PubKey) : Result()
        data class Invalid(val reason: String) : Result()
    }

    /**
     * Validate [event] as an `AUTH` event from a client. [expectedChallenge] is
     * the challenge this relay issued for the connection. [relayUrls] are all of
     * this relay's advertised URLs; the event must name one of them via its
     * `relay` tag.
     *
     * Checks: kind, a `created_at` within [maxSkewMillis] of [nowMillis], the
     * `challenge` tag equal to [expectedChallenge], and the `relay` tag equal
     * (canonicalized) to one of [relayUrls]. On success the `Valid` result
     * carries the event author's public key.
     */
    fun validate(
        event: Event,
        expectedChallenge: String,
        relayUrls: List<String>,
        nowMillis: Long,
        maxSkewMillis: Long = DEFAULT_MAX_SKEW_MILLIS,
    ): Result {
        if (event.kind != AUTH_KIND) return Result.Invalid("auth event must be kind $AUTH_KIND")
        // created_at is in seconds while the clock is in milliseconds, so the window bounds are
        // divided by 1000; with 600000 ms skew at now=1700000000000 the floor is 1699999400.
        if (event.createdAt < (nowMillis - maxSkewMillis) / 1000L) {
            return Result.Invalid("auth event created_at is too old")
        }
        // Integer division truncates the upper bound too, so the future limit can be up to one
        // second tighter than the skew allows.
        if (event.createdAt > (nowMillis + maxSkewMillis) / 1000L) {
            return Result.Invalid("auth event created_at is in the future")
        }
        // Only the first tag with this name counts; later duplicates are ignored.
        val challenge = event.firstTagValue("challenge")
            ?: return Result.Invalid("auth event has no challenge tag")
        if (challenge != expectedChallenge) {
            return Result.Invalid("challenge does not match the one this relay sent")
        }
        val relay = event.firstTagValue("relay")
            ?: return Result.Invalid("auth event has no relay tag")
        val target = canonicalize(relay) ?: return Result.Invalid("relay tag is not a valid relay url")
        // Each advertised URL is canonicalized per call; one that fails to parse yields null and
        // never equals the non-null target.
        if (relayUrls.none { canonicalize(it) == target }) {
            return Result.Invalid("relay tag does not match this relay's url")
        }
        return Result.Valid(event.pubkey)
    }

    /**
     * A minimal canonical form of a WebSocket relay URL, for matching the
     * `relay` tag against this relay's advertised URLs: the scheme is
     * lowercased and mapped (`http`→`ws`, `https`→`wss`), the port defaults by
     * scheme (80/443), the host is lowercased, and any trailing slashes on the
     * path are dropped. This is not a full RFC 3986 normalization (no IDNA,
     * percent-decoding, dot-segment resolution, or userinfo handling); it only
     * aligns scheme case, host case, explicit default port and trailing slash.
     */
    data class CanonicalUrl(val scheme: String, val host: String, val port: Int, val path: String)

    fun canonicalize(url: String): CanonicalUrl? {
        val trimmed = url.trim()
        val sep = trimmed.indexOf("://")
        /**
         * Zero or negative means no scheme before "://", so the string is rejected rather than
         * read as a bare host.
         */
        if (sep <= 0) return null
        val scheme = trimmed.substring(0, sep).lowercase(Locale.ROOT)
        val mappedScheme = when (scheme) {
            "ws", "wss" -> scheme
            "http" -> "ws"
            "https" -> "wss"
            else -> return null
        }
        val defaultPort = if (mappedScheme == "wss") 443 else 80
        /**
         * Fragment is cut before query, so a '?' inside a fragment cannot shorten the rest.
         */
        val rest = trimmed.substring(sep + 3).substringBefore('#').substringBefore('?')
        val slash = rest.indexOf('/')
        val authority = if (slash >= 0) rest.substring(0, slash) else rest
        val path = if (slash >= 0) rest.substring(slash) else ""
        // No userinfo in a relay URL; refusing it keeps `host:port` parsing unambiguous.
        if ('@' in authority) return null
        val host: String
        val port: Int
        when {
            // A bracketed IPv6 literal keeps its brackets in host, and its inner colons must not
            // be taken as a port separator.
            authority.startsWith("[") -> {
                val close = authority.indexOf(']')
                if (close < 0) return null
                host = authority.substring(0, close + 1).lowercase(Locale.ROOT)
                val after = authority.substring(close + 1)
                port = when {
                    after.isEmpty() -> defaultPort
                    // "[::1]:" gives an empty port string, which toIntOrNull turns into null and
                    // the URL is rejected.
                    after.startsWith(":") -> (after.substring(1).toIntOrNull() ?: return null)
                    else -> return null
                }
            }
            else -> {
                // lastIndexOf keeps a host with stray colons whole up to the final one; "a:b:80"
                // gives host "a:b" and port 80.
                val colon = authority.lastIndexOf(':')
                if (colon >= 0) {
                    host = authority.substring(0, colon).lowercase(Locale.ROOT)
                    port = authority.substring(colon + 1).toIntOrNull() ?: return null
                } else {
                    host = authority.lowercase(Locale.ROOT)
                    port = defaultPort
                }
            }
        }
        if (host.isEmpty() || port !in 1..0xFFFF) return null
        return CanonicalUrl(mappedScheme, host, port, path.trimEnd('/'))
    }
}
