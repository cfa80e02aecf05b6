package tools.relay.newlay.store.group

import tools.relay.newlay.store.IndexMaintainer

/**
 * The NIP-29 [IndexMaintainer]s to install on the store — a single [LazyGroupMaintainer] that
 * obtains the group databases from [group].
 *
 * [nowSecs] is the clock the maintainer uses for its computed times (ttl deadlines, archive times).
 */
fun groupMaintainers(
  group: () -> GroupDatabases,
  nowSecs: () -> Long = { 0L },
  ttlOverride: () -> Int? = { null },
): List<IndexMaintainer> =
  listOf(LazyGroupMaintainer(group, nowSecs, ttlOverride))

/** Overload that takes the group databases directly. */
fun groupMaintainers(group: GroupDatabases): List<IndexMaintainer> =
  groupMaintainers({ group })
