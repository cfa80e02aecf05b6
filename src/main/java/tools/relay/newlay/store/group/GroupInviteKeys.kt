package tools.relay.newlay.store.group

/**
 * `group_invite` key shape:
 *
 * ```
 * key = utf8(groupId) · 0x00 · utf8(code)
 * ```
 *
 * All of a group's invites share the `groupId · 0x00` prefix.
 */
internal object GroupInviteKeys {
    private const val SEP: Byte = 0x00

    fun key(groupId: String, code: String): ByteArray {
        val gid = groupId.encodeToByteArray()
        val cod = code.encodeToByteArray()
        val bytes = ByteArray(gid.size + 1 + cod.size)
        gid.copyInto(bytes)
        // Because the separator ends the groupId, a prefix scan on "a" plus 0x00 never matches the
        // invites of group "ab".
        bytes[gid.size] = SEP
        cod.copyInto(bytes, gid.size + 1)
        return bytes
    }
}
