package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.group.GroupExtRecord
import tools.relay.newlay.store.group.GroupMetaRecord

public class GroupState(
    public val id: String,
    public val meta: GroupMetaRecord?,
    internal val members: Map<PubKey, List<String>>,
    public val ext: GroupExtRecord? = null,
) {
    /**
     * A group counts as managed only when metadata exists. Without it, every flag below is false.
     */
    public val managed: Boolean
        get() = this.meta != null
    public val private: Boolean
        get() = this.meta?.private == true
    public val closed: Boolean
        get() = this.meta?.closed == true
    public val restricted: Boolean
        get() = this.meta?.restricted == true
    public val hidden: Boolean
        get() = this.meta?.hidden == true

    /** Checks whether the pubkey is a member of the group. */
    public fun isMember(pubkey: PubKey): Boolean {
        // Membership is key presence, so a member with an empty role list still counts.
        return this.members.containsKey(pubkey)
    }

    /** Returns the member's roles, or an empty list if the pubkey is not a member. */
    public fun roles(pubkey: PubKey): List<String> {
        return this.members[pubkey] ?: emptyList()
    }

    /** Returns the admins with their roles (role admin / moderator / owner / CEO, any case). */
    public fun admins(): Map<PubKey, List<String>> {
        // Keeps members who hold at least one privileged role.
        return this.members.filter { (_, roles) ->
            roles.any { role -> isPrivilegedRole(role) }
        }
    }

    /** Returns the set of all members (admins included). */
    public fun memberPubkeys(): Set<PubKey> {
        return this.members.keys
    }

    /** Returns the full map of members → roles. */
    public fun membersWithRoles(): Map<PubKey, List<String>> {
        return this.members
    }

    public companion object {
        /**
         * Matching ignores case, so "Admin" and "ADMIN" both qualify. Any other role, including
         * "mod", does not.
         */
        public fun isPrivilegedRole(role: String): Boolean {
            return role.equals(other = "admin", ignoreCase = true) ||
                role.equals(other = "moderator", ignoreCase = true) ||
                role.equals(other = "owner", ignoreCase = true) ||
                role.equals(other = "ceo", ignoreCase = true) ||
                role.equals(other = "admin", ignoreCase = true)
        }
    }
}
