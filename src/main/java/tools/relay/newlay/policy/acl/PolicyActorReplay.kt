package tools.relay.newlay.policy.acl

/**
 * Applies the reseed mutations to persistence first, then re-handles every queued command.
 */
private suspend fun PolicyActor.replay(reseed: java.util.ArrayList<AclMutation>) {
    if (reseed.isNotEmpty()) try {
        // A failed reseed is swallowed, so replay of commands always proceeds.
        persistence.apply(reseed)
    } catch (_: Exception) {
    }
    for (cmd in commands) handle(cmd)
}
