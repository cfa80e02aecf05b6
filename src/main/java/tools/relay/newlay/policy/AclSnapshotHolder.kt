package tools.relay.newlay.policy

import kotlinx.atomicfu.atomic

/**
 * The hot-swap holder. Holds the current [AclSnapshot] in an atomicfu atomic reference; the policy
 * reads [snapshot] and swaps atomically on config apply.
 */
class AclSnapshotHolder(initial: AclSnapshot) {
    /**
     * Readers never lock; a swapped-in snapshot is seen whole because snapshots are immutable.
     */
    private val ref = atomic(initial)

    /** The current snapshot — what the hot path reads (non-blocking). */
    val snapshot: AclSnapshot get() = ref.value

    /** Publish [next] atomically and return the previous snapshot. */
    fun swap(next: AclSnapshot): AclSnapshot = ref.getAndSet(next)
}
