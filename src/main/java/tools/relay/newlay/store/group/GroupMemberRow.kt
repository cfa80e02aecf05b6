package tools.relay.newlay.store.group

import tools.relay.newlay.core.PubKey

/** One decoded row of the group member table. */
data class GroupMemberRow(
  val pubkey: PubKey,
  val roles: List<String>,
  val since: Long,
)
