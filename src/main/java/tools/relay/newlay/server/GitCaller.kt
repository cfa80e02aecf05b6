package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey

/**
 * The optional identity a git HTTP request resolves to, before read authorization:
 * anonymous, authed with a pubkey, or denied.
 */
internal sealed class GitCaller {
    /**
     * Denied is distinct from Anonymous and must be handled on its own.
     */
    data object Anonymous : GitCaller()
    class Authed(val pubkey: PubKey) : GitCaller()
    data object Denied : GitCaller()
}
