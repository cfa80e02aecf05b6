package tools.relay.newlay.server

import tools.relay.newlay.store.NotificationBus

/** Function reference to [NotificationBus.lagSnapshot] on the given bus. */
private class LagSnapshotFunction(
    private val receiver: NotificationBus,
) : () -> Map<String, Long> {
    /**
     * Each call asks the bus afresh; nothing is cached here.
     */
    override fun invoke(): Map<String, Long> = receiver.lagSnapshot()
}
