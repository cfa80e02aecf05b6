package tools.relay.newlay.policy

import kotlinx.atomicfu.atomic

/**
 * Lock-free holder for the live tier list (config tiers merged with runtime tiers). The policy
 * actor swaps in a new list after every tier change; readers see a whole list.
 */
class TierHolder(initial: List<Tier>) {
    private class Held(val tiers: List<Tier>) {
        // On duplicate names the last tier wins, as in AclSnapshot.tiersByName.
        val byName: Map<String, Tier> = tiers.associateBy { it.name }
    }

    private val ref = atomic(Held(initial))

    /** The current tiers. */
    val tiers: List<Tier> get() = ref.value.tiers

    /** The current tiers by name. */
    val byName: Map<String, Tier> get() = ref.value.byName

    /** Atomically replace the tier list; returns the previous one. */
    fun swap(next: List<Tier>): List<Tier> = ref.getAndSet(Held(next)).tiers
}
