package tools.relay.newlay.server

/**
 * Options for the git data plane: the git service, its read authorization and the URL scheme.
 */
class GitOptions(
    val service: GitHttpService,
    val authz: GitAuthz,
    val scheme: String,
)
