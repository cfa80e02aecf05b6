/*
 * Declares the three suspend git operations the HTTP routes call; each returns a GitHttpOutcome,
 * either a streamed body or a specific failure.
 */
package tools.relay.newlay.server

import io.ktor.utils.io.ByteReadChannel

/**
 * The git service layer (`git-upload-pack` / `git-receive-pack`) behind the git HTTP routes.
 */
interface GitHttpService {
    /**
     * Advertises refs of owner/repo for the named service; protocol may be omitted.
     */
    suspend fun advertiseRefs(
        owner: String,
        repo: String,
        service: String,
        protocol: String? = null,
    ): GitHttpOutcome

    /**
     * The gzipped flag tells the implementation whether the body channel is compressed.
     */
    suspend fun uploadPack(
        owner: String,
        repo: String,
        body: ByteReadChannel,
        gzipped: Boolean,
        protocol: String? = null,
    ): GitHttpOutcome

    /**
     * Unlike uploadPack, this takes the pusher's hex key and no protocol parameter.
     */
    suspend fun receivePack(
        owner: String,
        repo: String,
        pusherHex: String,
        body: ByteReadChannel,
        gzipped: Boolean,
    ): GitHttpOutcome
}
