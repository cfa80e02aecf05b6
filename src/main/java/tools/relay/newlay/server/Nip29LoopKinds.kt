package tools.relay.newlay.server

/**
 * The kinds of the relay-signed NIP-29 group metadata events. Grouped as the NIP-29 twin of [Nip43Kinds].
 */
object Nip29LoopKinds {
    /** kind:39000 — group metadata. */
    const val METADATA = 39000

    /** kind:39001 — group admins. */
    const val ADMINS = 39001

    /** kind:39002 — group members. */
    const val MEMBERS = 39002

    /** kind:39003 — supported group roles. */
    const val ROLES = 39003
}
