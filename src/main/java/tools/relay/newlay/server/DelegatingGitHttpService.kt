/*
 * Forwards git HTTP calls to a backend assigned later through delegate, so routes can exist before
 * the backend does. Each operation reads delegate once per call; while it is null, the call
 * returns a Failure outcome instead of throwing.
 */
package tools.relay.newlay.server

import io.ktor.utils.io.ByteReadChannel

/**
 * Git HTTP service with a late-bound backend.
 *
 * Until [delegate] is wired, the git routes answer `Failure("git backend not wired")`.
 */
class DelegatingGitHttpService : GitHttpService {
    /**
     * Volatile so an assignment made on one thread is seen by request coroutines running on other
     * threads.
     */
    @Volatile
    var delegate: GitHttpService? = null

    override suspend fun advertiseRefs(
        owner: String,
        repo: String,
        service: String,
        protocol: String?,
    ): GitHttpOutcome =
        delegate?.advertiseRefs(owner, repo, service, protocol) ?: GitHttpOutcome.Failure("git backend not wired")

    override suspend fun uploadPack(
        owner: String,
        repo: String,
        body: ByteReadChannel,
        gzipped: Boolean,
        protocol: String?,
    ): GitHttpOutcome =
        delegate?.uploadPack(owner, repo, body, gzipped, protocol) ?: GitHttpOutcome.Failure("git backend not wired")

    override suspend fun receivePack(
        owner: String,
        repo: String,
        pusherHex: String,
        body: ByteReadChannel,
        gzipped: Boolean,
    ): GitHttpOutcome =
        delegate?.receivePack(owner, repo, pusherHex, body, gzipped) ?: GitHttpOutcome.Failure("git backend not wired")
}
