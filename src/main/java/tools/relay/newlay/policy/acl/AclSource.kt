/*
 * Lists the origins an ACL entry can have, each tied to a distinct integer priority from 0 to 4.
 */
package tools.relay.newlay.policy.acl

enum class AclSource(val priority: Int) {
    BAN(0),
    ADMIN(1),
    NIP43(2),
    RULE(3),
    CONFIG(4),
    ;

    companion object {
        private val byPriority = entries.associateBy { it.priority }

        /**
         * Looks up the prebuilt map and returns null for any number without an entry, such as 5 or
         * -1.
         */
        fun fromPriority(priority: Int): AclSource? = byPriority[priority]
    }
}
