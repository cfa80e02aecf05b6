/*
 * Holds a group's stored metadata and exposes four boolean views over the low bits of flags. For
 * example, flags = 0b0101 makes private and restricted true.
 */
package tools.relay.newlay.store.group

data class GroupMetaRecord(
    val flags: Int,                      // bitfield
    val name: String,
    val about: String,
    val picture: String,
    val createdAt: Long,
    val supportedKinds: List<Int>?,      // null = absent
    val supportedRoles: List<String>,
) {
    val `private`: Boolean get() = (flags and 0b0001) != 0
    val closed: Boolean get() = (flags and 0b0010) != 0
    val restricted: Boolean get() = (flags and 0b0100) != 0
    val hidden: Boolean get() = (flags and 0b1000) != 0
}
