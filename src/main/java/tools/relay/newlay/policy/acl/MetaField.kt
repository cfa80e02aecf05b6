/*
 * Maps relay metadata fields to their string keys, and finds a field from a key by scanning the
 * entries.
 */
package tools.relay.newlay.policy.acl

enum class MetaField(val key: String) {
    NAME("name"),
    DESCRIPTION("description"),
    ICON("icon"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Name" returns null.
         */
        fun fromKey(key: String): MetaField? = entries.firstOrNull { it.key == key }
    }
}
