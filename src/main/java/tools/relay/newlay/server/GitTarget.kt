package tools.relay.newlay.server

/**
 * The repo an inbound Smart-HTTP request targets: the repo-owner's hex pubkey
 * and the repo-name.
 */
internal class GitTarget(
    val ownerHex: String,
    val repoName: String,
)
