package tools.relay.newlay.server

import io.ktor.http.HttpStatusCode
import java.nio.charset.CharacterCodingException
import kotlin.io.encoding.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.crypto.Schnorr
import tools.relay.newlay.policy.AclSnapshotHolder
import tools.relay.newlay.policy.Defaults
import tools.relay.newlay.policy.Nip98
import tools.relay.newlay.policy.ProfileFold

/**
 * Decode an `Authorization: Nostr <base64(event json)>` header to its signed event, or null when
 * the scheme is absent/wrong or the payload isn't a valid event.
 */
fun decodeNostrAuthorization(header: String?): Event? {
    header ?: return null
    val space = header.indexOf(' ')
    // Requires a non-empty scheme before the first space; "Nostr" matches case-insensitively, so
    // "nostr" or "NOSTR" also pass.
    if (space <= 0 || !header.substring(0, space).equals("Nostr", ignoreCase = true)) return null
    // Whitespace inside the payload is dropped so folded or padded headers still decode.
    val b64 = header.substring(space + 1).filter { !it.isWhitespace() }
    val json = try {
        // Strict decoding turns invalid UTF-8 into an exception, and so into null, instead of
        // replacement characters.
        Base64.decode(b64).decodeToString(throwOnInvalidSequence = true)
    } catch (_: IllegalArgumentException) {
        return null
    } catch (_: CharacterCodingException) {
        return null
    }
    return when (val parsed = EventCodec.parse(json)) {
        is ParseResult.Ok -> parsed.event
        else -> null
    }
}

/**
 * Authenticate an admin request: a NIP-98 event that validates for this request, whose BIP-340
 * signature verifies, from a pubkey the relay's ACL resolves to `canAdmin`.
 * Returns 401 / 403 as distinct failures or the verified admin pubkey.
 */
suspend fun authorizeNip98Admin(
    header: String?,
    method: String,
    relayUrls: List<String>,
    acl: AclSnapshotHolder,
    nowMillis: Long,
    bodySha256Hex: String?,
): Nip98Auth {
    // A missing header and a malformed one both map to 401, since no identity was proven.
    val event = decodeNostrAuthorization(header)
        ?: return Nip98Auth.Fail(HttpStatusCode.Unauthorized, "missing or malformed Nostr authorization header")
    // Cheap checks on method, URL, time and body hash run before signature verification.
    when (val r = Nip98.validate(event, method, relayUrls, nowMillis, bodySha256Hex)) {
        is Nip98.Result.Invalid -> return Nip98Auth.Fail(HttpStatusCode.Unauthorized, r.reason)
        is Nip98.Result.Valid -> Unit
    }
    // Signature verification is CPU-bound, so it runs on the Default dispatcher rather than the
    // request thread.
    if (!withContext(Dispatchers.Default) { Schnorr.verify(event) }) {
        return Nip98Auth.Fail(HttpStatusCode.Unauthorized, "bad signature on authorization event")
    }
    // A negative rank is refused even when the merged profile would grant canAdmin.
    val tier = acl.snapshot.resolve(event.pubkey)
    // Tier settings are folded over defaults; a null canAdmin counts as not allowed.
    val canAdmin = ProfileFold.merge(Defaults.profile, tier.profile).canAdmin == true
    return if (tier.rank >= 0 && canAdmin) Nip98Auth.Ok(event.pubkey)
    else Nip98Auth.Fail(HttpStatusCode.Forbidden, "this pubkey is not allowed to manage this relay")
}
