package tools.relay.newlay.policy

import kotlinx.atomicfu.atomic

/**
 * Lock-free holder for the relay's live [RuntimeSettings]. [settings] is read lock-free;
 * writers replace it via [swap]. [RuntimeSettings] is immutable, so a reader always sees a
 * complete, consistent snapshot.
 */
class RuntimeSettingsHolder(initial: RuntimeSettings) {
    /**
     * getAndSet means two concurrent swaps never lose a snapshot, because each caller gets back
     * exactly the value it replaced. A read-modify-write built from settings and then swap is not
     * atomic, however, and can overwrite a concurrent update.
     */
    private val ref = atomic(initial)

    /** The current snapshot. */
    val settings: RuntimeSettings
        get() = ref.value

    /** Atomically replace the snapshot; returns the previous value. */
    fun swap(next: RuntimeSettings): RuntimeSettings = ref.getAndSet(next)
}
