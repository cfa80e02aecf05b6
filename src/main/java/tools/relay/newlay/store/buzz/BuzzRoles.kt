/*
 * Maps relay-member role codes to lowercase names and back; unknown input gives null.
 */
package tools.relay.newlay.store.buzz

/** Relay-member role codes and their names. */
internal object BuzzRoles {
  const val OWNER = 1
  const val ADMIN = 2
  const val MEMBER = 3
  fun name(code: Int): String? = when (code) {
    OWNER -> "owner"; ADMIN -> "admin"; MEMBER -> "member"; else -> null
  }
  /**
   * Matching is exact, so "Owner" gives null.
   */
  fun code(name: String): Int? = when (name) {
    "owner" -> OWNER; "admin" -> ADMIN; "member" -> MEMBER; else -> null
  }
}
