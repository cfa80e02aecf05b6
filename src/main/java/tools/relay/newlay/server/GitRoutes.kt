package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.crypto.Schnorr
import tools.relay.newlay.policy.Nip98

/**
 * Mounts the three hosted-git paths (`/git/...`). Protocol logic lives in [GitOptions.service]; this is parsing,
 * NIP-98 caller resolution, the [GitAuthz] check, and response framing.
 *
 * @param wallclockMillis injected clock, forwarded to [Nip98.validate] (not read from the system clock here).
 */
@Suppress("LongMethod")
fun Route.gitRoutes(
    options: GitOptions,
    wallclockMillis: () -> Long,
) {
    get("/git/{owner}/{repo}/info/refs") { handleInfoRefs(options, wallclockMillis) }
    post("/git/{owner}/{repo}/git-upload-pack") { handleUploadPack(options, wallclockMillis) }
    post("/git/{owner}/{repo}/git-receive-pack") { handleReceivePack(options, wallclockMillis) }
}

/**
 * Validate the `{owner}/{repo}` path parameters, writing a 400 and returning null on any malformed segment.
 * `owner` must be exactly 64 lowercase-hex chars; `repo` (with any `.git` suffix removed) must match
 * `[A-Za-z0-9._-]{1,64}` (no `/`, no `..`, no leading `.`).
 */
private suspend fun RoutingContext.validatedGitTarget(): GitTarget? {
    val owner = call.parameters["owner"].orEmpty()
    // Only lowercase hex is accepted, so an owner written in uppercase is a 400 rather than a
    // second spelling of the same key.
    val ownerOk = owner.length == 64 && owner.all { it in '0'..'9' || it in 'a'..'f' }
    if (!ownerOk) {
        call.respondText("invalid owner", status = HttpStatusCode.BadRequest)
        return null
    }
    // Only one `.git` suffix is removed, so `x.git.git` becomes `x.git`, which then passes the
    // name check.
    val repoName = call.parameters["repo"].orEmpty().removeSuffix(".git")
    val nameOk =
        repoName.isNotEmpty() &&
            repoName.length <= 64 &&
            !repoName.startsWith('.') &&
            !repoName.contains("..") &&
            repoName.all {
                // Because `/` is not in this set and the name cannot start with `.` or contain
                // `..`, the name stays a single safe path segment.
                it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '.' || it == '_' || it == '-'
            }
    if (!nameOk) {
        call.respondText("invalid repo name", status = HttpStatusCode.BadRequest)
        return null
    }
    return GitTarget(owner, repoName)
}

/**
 * Resolve the optional-or-required NIP-98 caller. On any auth failure a required leg gets a 401 (with the
 * `WWW-Authenticate` challenge when the header is missing) and [GitCaller.Denied]; an optional (read) leg falls
 * back to [GitCaller.Anonymous]. An unrecognized endpoint path is a 400 and [GitCaller.Denied] on either leg.
 */
private suspend fun RoutingContext.gitCaller(
    options: GitOptions,
    required: Boolean,
    wallclockMillis: () -> Long,
): GitCaller {
    /** Denial response policy: optional leg → anonymous fallback; required leg → 401 with [this] as the body. */
    suspend fun String.refuse(required: Boolean): GitCaller {
        // On the optional leg nothing is written, and the handler carries on as an anonymous
        // reader.
        if (!required) return GitCaller.Anonymous
        call.respondText(this, status = HttpStatusCode.Unauthorized)
        return GitCaller.Denied
    }

    val authHeader = call.request.headers[HttpHeaders.Authorization]
    if (authHeader == null) {
        if (!required) return GitCaller.Anonymous
        // The challenge header must be appended before `refuse` writes the 401, because headers
        // cannot be added once the response is sent.
        call.response.headers.append(
            HttpHeaders.WWWAuthenticate,
            "Nostr realm=\"buzz\", method=\"${call.request.httpMethod.value}\"",
        )
        return "missing Authorization header".refuse(required)
    }
    val event =
        decodeNostrAuthorization(authHeader) ?: return "NIP-98 auth failed".refuse(
            required,
        )
    val host = call.request.headers[HttpHeaders.Host] ?: return "missing Host header".refuse(required)
    // An unrecognized endpoint is a 400 even on the optional leg, so an anonymous read never
    // passes through with a path that has no repo-root URL to check.
    val repoPath =
        gitRepoRootPath(call.request.path()) ?: run {
            call.respondText("unrecognized git endpoint", status = HttpStatusCode.BadRequest)
            return GitCaller.Denied
        }
    // The rebuilt URL has to match the `u` tag git signs, which is the repo root. For example, a
    // request to `/git/<owner>/r.git/info/refs` on host `h` gives
    // `<scheme>://h/git/<owner>/r.git`, with the query string left out.
    val url = "${options.scheme}://$host$repoPath"
    val method = event.firstTagValue("method")
        ?: return "auth event has no method tag".refuse(
            required,
        )
    val result = Nip98.validate(event, method, listOf(url), wallclockMillis(), bodySha256Hex = null)
    when (result) {
        is Nip98.Result.Invalid -> return result.reason.refuse(required)
        is Nip98.Result.Valid -> Unit
    }
    // The signature is checked last, after the cheap structural and time checks have passed. It
    // runs on `Dispatchers.Default` so the curve math does not hold the request thread.
    if (!withContext(Dispatchers.Default) { Schnorr.verify(event) }) {
        return "bad signature on authorization event".refuse(required)
    }
    return GitCaller.Authed(event.pubkey)
}

/**
 * The repo-ROOT URL for a matched smart-HTTP endpoint path, the shape git puts in the NIP-98 `u` tag: strip the fixed
 * git-protocol suffix. Null when the path is not one of the three endpoints (rejected before NIP-98 validation).
 */
private fun gitRepoRootPath(path: String): String? =
    when {
        // The three suffixes cannot overlap, so the order of these branches does not change the
        // result.
        path.endsWith("/info/refs") -> path.removeSuffix("/info/refs")
        path.endsWith("/git-upload-pack") -> path.removeSuffix("/git-upload-pack")
        path.endsWith("/git-receive-pack") -> path.removeSuffix("/git-receive-pack")
        else -> null
    }

// ── Access-denial responses ───────────────────────────────────────────────────────────────────────────────
// An anonymous caller is denied with a Nostr `WWW-Authenticate` challenge so the client can retry with an
// `Authorization` header. A caller who is not a relay member gets 403 instead (re-challenging is useless).

/** 401 + `WWW-Authenticate: Nostr realm="buzz", method="GET"` — the challenge for one of the repo-root GET legs. */
private suspend fun RoutingContext.respondAnonymousChallenge() {
    // The challenge always names `GET`, because only the read legs reach this path.
    call.response.headers.append(HttpHeaders.WWWAuthenticate, "Nostr realm=\"buzz\", method=\"GET\"")
    call.respondText("authentication required", status = HttpStatusCode.Unauthorized)
}

/** 403 for a caller who is not a relay member. */
private suspend fun RoutingContext.respondNotRelayMember(caller: PubKey?) {
    // An anonymous caller is logged under a placeholder label instead of a key.
    Log.warn("git", "relay membership denied for ${caller?.hex ?: "<anonymous>"}")
    call.respondText("restricted: not a relay member", status = HttpStatusCode.Forbidden)
}

/**
 * Translate a [GitReadDecision] into a response. Returns true = ALLOW (caller proceeds to store access); false = a
 * terminal response was already written. `NotFound` challenges an anonymous caller (401 + `WWW-Authenticate`) and
 * gives an authenticated caller a plain 404; `NotRelayMember` → 403.
 */
private suspend fun RoutingContext.applyReadDecision(
    decision: GitReadDecision,
    caller: PubKey?,
): Boolean =
    when (decision) {
        is GitReadDecision.Public, is GitReadDecision.Authenticated -> {
            true
        }

        is GitReadDecision.NotFound -> {
            // An anonymous caller gets a challenge rather than a 404. The client can then retry
            // with credentials, and the response does not reveal whether a private repo exists.
            if (caller == null) {
                respondAnonymousChallenge()
            } else {
                call.respondText("repository not found", status = HttpStatusCode.NotFound)
            }
            false
        }

        is GitReadDecision.NotRelayMember -> {
            // A caller who is not a relay member gets a 403 rather than a challenge. Signing in
            // again would not change the answer.
            respondNotRelayMember(caller)
            false
        }
    }

/** The `Git-Protocol` header value, or null when absent. */
private fun RoutingContext.gitProtocol(): String? = call.request.headers["Git-Protocol"]

/** Whether the request body declared `Content-Encoding: gzip`/`x-gzip`. */
private fun RoutingContext.gzippedRequestBody(): Boolean {
    val encoding = call.request.headers[HttpHeaders.ContentEncoding] ?: return false
    // Each value is compared whole and ignoring case, so a list such as `gzip, identity` counts as
    // not gzipped.
    return encoding.equals("gzip", ignoreCase = true) || encoding.equals("x-gzip", ignoreCase = true)
}

/**
 * Map a [GitHttpOutcome] to a response, streaming a [GitHttpOutcome.Stream] body to the client and folding the
 * failures (repo-not-found, backpressure, timeout, too large, conflict, backend failure) to their fixed statuses,
 * with a warn line for each server-side failure.
 */
@Suppress("CyclomaticComplexMethod")
private suspend fun RoutingContext.respondGitOutcome(
    outcome: GitHttpOutcome,
    target: GitTarget,
) {
    val label = "${target.ownerHex}/${target.repoName}"
    when (outcome) {
        // Stream git's output to the client; an unparsable content type falls back to application/octet-stream.
        is GitHttpOutcome.Stream -> {
            // Ref advertisements and pack streams depend on the repo's current state, so
            // intermediaries must not reuse them.
            call.response.headers.append(HttpHeaders.CacheControl, "no-cache")
            val type =
                try {
                    ContentType.parse(outcome.contentType)
                } catch (e: Exception) {
                    ContentType.Application.OctetStream
                }
            // The service writes directly into the response channel, so output is streamed rather
            // than buffered. Once writing starts the status is fixed, and a later failure cannot
            // become one of the error statuses below.
            call.respondBytesWriter(type) { outcome.write(this) }
        }

        is GitHttpOutcome.RepoNotFound -> {
            call.respondText("repository not found", status = HttpStatusCode.NotFound)
        }

        is GitHttpOutcome.Busy -> {
            Log.warn("git", "503 $label: git service busy")
            // The `5` is seconds, so clients that honor `Retry-After` back off briefly instead of
            // retrying at once.
            call.response.headers.append(HttpHeaders.RetryAfter, "5")
            call.respondText("git service busy", status = HttpStatusCode.ServiceUnavailable)
        }

        is GitHttpOutcome.TimedOut -> {
            Log.warn("git", "504 $label: git operation timed out")
            call.respondText("git operation timed out", status = HttpStatusCode.GatewayTimeout)
        }

        is GitHttpOutcome.TooLarge -> {
            // The `TooLarge` and `Conflict` messages are sent to the client as they are, unlike
            // `Failure`.
            Log.warn("git", "413 $label: ${outcome.message}")
            call.respondText(outcome.message, status = HttpStatusCode.PayloadTooLarge)
        }

        is GitHttpOutcome.Conflict -> {
            Log.warn("git", "409 $label: ${outcome.message}")
            call.respondText(outcome.message, status = HttpStatusCode.Conflict)
        }

        is GitHttpOutcome.Failure -> {
            Log.warn("git", "500 $label: git backend failure: ${outcome.message}")
            // The backend message goes only to the log. The client always gets the fixed body `git
            // error`.
            call.respondText("git error", status = HttpStatusCode.InternalServerError)
        }
    }
}

private suspend fun RoutingContext.handleInfoRefs(
    options: GitOptions,
    wallclockMillis: () -> Long,
) {
    val target = validatedGitTarget() ?: return
    val service = call.request.queryParameters["service"]
    // A missing `service` parameter is null and fails this check too, so the older non-smart
    // discovery form is answered with a 400.
    if (service != "git-upload-pack" && service != "git-receive-pack") {
        call.respondText("invalid service", status = HttpStatusCode.BadRequest)
        return
    }
    // A push advertisement requires auth, while a fetch advertisement treats auth as optional.
    val isReceive = service == "git-receive-pack"
    val caller =
        when (val c = gitCaller(options, isReceive, wallclockMillis)) {
            is GitCaller.Denied -> return
            is GitCaller.Anonymous -> null
            is GitCaller.Authed -> {
                c.pubkey
            }
        }
    val decision = options.authz.authorizeRead(target.ownerHex, target.repoName, caller)
    if (!applyReadDecision(decision, caller)) return
    // Receive-pack (push) is write intent. Even a PUBLIC repo only advertises it to authenticated RELAY MEMBERS: a
    // non-member caller can read, never push — so a 200 here doesn't promise a push the relay would reject.
    if (isReceive && decision is GitReadDecision.Public) {
        // `isReceive` made this a required leg, so `caller` is never null here and the early
        // return is not reached.
        val me = caller ?: return
        if (!options.authz.isRelayMember(me)) {
            respondNotRelayMember(me)
            return
        }
    }
    respondGitOutcome(
        options.service.advertiseRefs(target.ownerHex, target.repoName, service, gitProtocol()),
        target,
    )
}

private suspend fun RoutingContext.handleUploadPack(
    options: GitOptions,
    wallclockMillis: () -> Long,
) {
    val target = validatedGitTarget() ?: return
    val caller =
        when (val c = gitCaller(options, false, wallclockMillis)) {
            is GitCaller.Denied -> return
            is GitCaller.Anonymous -> null
            is GitCaller.Authed -> {
                c.pubkey
            }
        }
    val decision = options.authz.authorizeRead(target.ownerHex, target.repoName, caller)
    if (!applyReadDecision(decision, caller)) return
    // The body is received only after authorization has allowed the request, so a refused caller's
    // pack data is never read.
    val body: ByteReadChannel = call.receive()
    respondGitOutcome(
        options.service.uploadPack(target.ownerHex, target.repoName, body, gzippedRequestBody(), gitProtocol()),
        target,
    )
}

private suspend fun RoutingContext.handleReceivePack(
    options: GitOptions,
    wallclockMillis: () -> Long,
) {
    val target = validatedGitTarget() ?: return
    val caller =
        when (val c = gitCaller(options, true, wallclockMillis)) {
            is GitCaller.Denied -> return
            is GitCaller.Anonymous -> return
            // required = true: every auth failure has already been answered
            is GitCaller.Authed -> {
                c.pubkey
            }
        }
    // Membership is checked before the body is read, so a non-member's push is refused without
    // consuming its pack.
    if (!options.authz.isRelayMember(caller)) {
        respondNotRelayMember(caller)
        return
    }
    // Only the gzip flag is passed, so whether to inflate the body is left to the service.
    val body: ByteReadChannel = call.receive()
    respondGitOutcome(
        options.service.receivePack(target.ownerHex, target.repoName, caller.hex, body, gzippedRequestBody()),
        target,
    )
}
