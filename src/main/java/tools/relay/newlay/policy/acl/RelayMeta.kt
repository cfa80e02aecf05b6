/*
 * Holds an optional relay name, description and icon, each readable and replaceable by MetaField.
 */
package tools.relay.newlay.policy.acl

data class RelayMeta(
    val name: String? = null,
    val description: String? = null,
    val icon: String? = null,
) {
    /**
     * Returns a copy with one field set, where null clears it, and leaves the receiver unchanged.
     */
    fun with(
        field: MetaField,
        value: String?,
    ): RelayMeta =
        when (field) {
            MetaField.NAME -> copy(name = value)
            MetaField.DESCRIPTION -> copy(description = value)
            MetaField.ICON -> copy(icon = value)
        }

    operator fun get(field: MetaField): String? =
        when (field) {
            MetaField.NAME -> name
            MetaField.DESCRIPTION -> description
            MetaField.ICON -> icon
        }
}
