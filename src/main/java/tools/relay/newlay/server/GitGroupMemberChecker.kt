/*
 * Checks whether a pubkey belongs to a group, reading the directory from a shared reference on
 * every call so later assignments are seen.
 */
package tools.relay.newlay.server

import kotlin.jvm.internal.Ref
import tools.relay.newlay.core.PubKey

private class GitGroupMemberChecker(
    private val gitGroupDirectory: Ref.ObjectRef<GroupDirectory?>,
) : suspend (String, PubKey) -> Boolean? {
    override suspend fun invoke(groupId: String, pubkey: PubKey): Boolean? {
        val directory = gitGroupDirectory.element ?: return null
        val state = directory.group(groupId)
        // Unmanaged groups give null, not false, just as a missing directory does.
        if (!state.managed) return null
        return state.isMember(pubkey)
    }
}
