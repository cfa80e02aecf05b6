package tools.relay.newlay.server

import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.crypto.Schnorr
import tools.relay.newlay.policy.AclSnapshotHolder
import tools.relay.newlay.policy.Nip98

/**
 * Resolves the caller of a plain (non-WebSocket) HTTP route to a [PubKey].
 *
 * Two schemes, unified: a client can pass its pubkey via `X-Pubkey` instead of signing a header, but only
 * when [requireAuthToken] is off. With [requireAuthToken] set, every caller must present a fresh NIP-98
 * `Authorization` header instead.
 *
 * `Authorization: Nostr <base64(kind-27235 event)>`. Replay protection is a bounded in-memory set of
 * seen event ids.
 */
class HttpUserAuth(
    private val requireAuthToken: Boolean,
    private val scheme: String,
    private val acl: AclSnapshotHolder? = null,
) {
    sealed class Outcome {
        class Ok(val pubkey: PubKey) : Outcome()
        class Fail(val status: HttpStatusCode, val error: String) : Outcome()
    }

    private val replayMutex = Mutex()

    /** Event id -> expiry millis (now + [REPLAY_TTL_MILLIS]). A replay within the window is refused. */
    private val seenAuthIds = HashMap<String, Long>()

    /**
     * Resolve the caller, or reject. Order: a NIP-98 `Authorization` header wins; else (when
     * [requireAuthToken] is off) a bare `X-Pubkey` is trusted.
     *
     * @param authorizationHeader the `Authorization` header, or null.
     * @param xPubkeyHeader the `X-Pubkey` header, or null.
     * @param method the HTTP request method, for the NIP-98 `method` tag.
     * @param hostHeader the `Host` header, to rebuild the absolute URL the signer bound to.
     * @param path the HTTP path the signer bound to.
     * @param bodySha256Hex the lowercase-hex SHA-256 of the raw, unmodified request body for NIP-98
     *   `payload` verification, or null when no payload tag should be enforced.
     * @param nowMillis the caller's current time, for NIP-98 freshness.
     */
    internal suspend fun authorize(
        authorizationHeader: String?,
        xPubkeyHeader: String?,
        method: String,
        hostHeader: String?,
        path: String,
        bodySha256Hex: String?,
        nowMillis: Long,
    ): Outcome {
        if (authorizationHeader == null) {
            // Without a token requirement, a bare `X-Pubkey` is accepted.
            if (!requireAuthToken) {
                xPubkeyHeader?.let { PubKey.parse(it) }?.let { return checkTier(it) }
            }
            return Outcome.Fail(HttpStatusCode.Unauthorized, "missing Nostr auth")
        }

        val event = decodeNostrAuthorization(authorizationHeader)
            ?: return Outcome.Fail(HttpStatusCode.Unauthorized, "missing Nostr auth")

        // A signer may bind the URL under either `https://` or `http://`; accept both.
        val host = hostHeader ?: return Outcome.Fail(HttpStatusCode.Unauthorized, "missing Host header")
        val urls = listOf("$scheme://$host$path", "${if (scheme == "https") "http" else "https"}://$host$path")

        // 1) structure (kind/time/url/method/payload) — injected clock.
        when (val r = Nip98.validate(event, method, urls, nowMillis, bodySha256Hex)) {
            is Nip98.Result.Invalid -> return Outcome.Fail(HttpStatusCode.Unauthorized, r.reason)
            is Nip98.Result.Valid -> Unit
        }

        // 2) signature.
        if (!withContext(Dispatchers.Default) { Schnorr.verify(event) }) {
            return Outcome.Fail(HttpStatusCode.Unauthorized, "bad signature on authorization event")
        }

        // 3) one-time use. The check and the insert must be a single critical section: without the mutex,
        //    two concurrent requests carrying the same event could both observe "unseen" and both pass.
        replayMutex.withLock {
            seenAuthIds.entries.removeAll { it.value <= nowMillis }
            if (seenAuthIds.containsKey(event.id.hex)) {
                return Outcome.Fail(HttpStatusCode.Unauthorized, "NIP-98: replay detected")
            }
            seenAuthIds[event.id.hex] = nowMillis + REPLAY_TTL_MILLIS
        }
        return checkTier(event.pubkey)
    }

    /**
     * Refuse a banned caller (a tier with negative rank). When [acl] is null every authenticated
     * pubkey resolves.
     */
    private fun checkTier(pubkey: PubKey): Outcome {
        val tier = acl?.snapshot?.resolve(pubkey)
        return if (tier != null && tier.rank < 0) {
            Outcome.Fail(HttpStatusCode.Forbidden, "this pubkey is banned from this relay")
        } else {
            Outcome.Ok(pubkey)
        }
    }

    companion object {
        // NIP-98 proof lifetime for replay tracking.
        const val REPLAY_TTL_MILLIS = 180_000L
    }
}
