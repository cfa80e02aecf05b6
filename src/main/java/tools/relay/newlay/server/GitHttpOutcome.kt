package tools.relay.newlay.server

import io.ktor.utils.io.ByteWriteChannel

/**
 * The result of a git HTTP service operation.
 *
 * [Stream] carries a streaming body written by its [Stream.write] callback.
 */
sealed class GitHttpOutcome {
    /** Success. The [write] callback streams the body to the channel. */
    class Stream(val contentType: String, val write: suspend (ByteWriteChannel) -> Unit) : GitHttpOutcome()

    /** The repo does not exist on this node. */
    data object RepoNotFound : GitHttpOutcome()

    /** A conflicting request, with a message. */
    class Conflict(val message: String) : GitHttpOutcome()

    /** The wait timed out. */
    data object TimedOut : GitHttpOutcome()

    /** No free worker was available. */
    data object Busy : GitHttpOutcome()

    /** The request exceeded a size limit. */
    class TooLarge(val message: String) : GitHttpOutcome()

    /** Any other error. */
    class Failure(val message: String) : GitHttpOutcome()
}
