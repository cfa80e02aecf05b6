package tools.relay.newlay.server

/** Default membership-mutation hook: does nothing. */
internal suspend fun onMembershipMutation() {}
