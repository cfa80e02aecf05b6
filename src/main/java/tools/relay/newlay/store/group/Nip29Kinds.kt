/*
 * Names the NIP-29 group event kinds and offers two membership tests over them.
 */
package tools.relay.newlay.store.group

object Nip29Kinds {
    const val PUT_USER: Int = 9000
    const val REMOVE_USER: Int = 9001
    const val EDIT_METADATA: Int = 9002
    const val DELETE_EVENT: Int = 9005
    const val CREATE_GROUP: Int = 9007
    const val DELETE_GROUP: Int = 9008
    const val JOIN_REQUEST: Int = 9021
    const val LEAVE_REQUEST: Int = 9022
    const val CREATE_INVITE: Int = 9009

    const val METADATA: Int = 39000
    const val ADMINS: Int = 39001
    const val MEMBERS: Int = 39002
    const val ROLES: Int = 39003

    val STATE_MODERATION = setOf(PUT_USER, REMOVE_USER, EDIT_METADATA, CREATE_GROUP, DELETE_GROUP)
    val RELAY_METADATA = setOf(METADATA, ADMINS, MEMBERS, ROLES)

    fun isRelayMetadata(kind: Int): Boolean = kind in RELAY_METADATA
    /**
     * This tests a numeric range rather than STATE_MODERATION. So DELETE_EVENT and CREATE_INVITE
     * count as moderation here, while JOIN_REQUEST and LEAVE_REQUEST fall outside it.
     */
    fun isModeration(kind: Int): Boolean = kind in 9000..9020
}
