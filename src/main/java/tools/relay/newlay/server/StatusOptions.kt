/*
 * Bundles the store, event query, feature flags and optional callbacks that buildStatusJson reads
 * to build the status document. Identity and flags are fixed values. Per-kind counts, lifetime
 * writes, writer statistics and listener lag are fetched from the store again on every call, so
 * two calls can return different numbers.
 */
package tools.relay.newlay.server

import kotlin.Pair
import tools.relay.newlay.core.Filter
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriterStats

/**
 * Live inputs to [buildStatusJson].
 */
class StatusOptions(
    private val store: Store,
    private val query: EventQuery,
    val software: String,
    val version: String,
    val selfPubkeyHex: String?,
    val startedAtMillis: Long,
    val wallclockMillis: () -> Long,
    val nip29Enabled: Boolean,
    val nip43Enabled: Boolean,
    val nip86Enabled: Boolean,
    val wotEnabled: Boolean,
    val searchEnabled: Boolean,
    /** `null` when Blossom is disabled. */
    val blobCount: (() -> Long)?,
    val statusContributor: StatusContributor?,
    val wotStatus: (() -> WotStatus?)?,
) {
    /**
     * The kinds reported in `events_by_kind`, each counted with its own
     * single-kind filter.
     */
    val countedKinds: List<Int> = listOf(
        0, 1, 3, 4, 6, 7, 1063,
        1984, 9735, 10002, 30023,
        9000, 39000,
    )

    /**
     * Runs one count query per entry of countedKinds, giving thirteen pairs in that list's order,
     * for example (1, number of kind 1 events).
     */
    fun eventsByKind(): List<Pair<Int, Long>> =
        countedKinds.map { it to query.count(listOf(Filter(kinds = listOf(it)))) }

    /**
     * Read from the store's commitSeq on each access rather than captured when the options are
     * built.
     */
    val lifetimeWrites: Long get() = store.commitSeq

    fun writerStats(): WriterStats = store.stats()

    fun listenerLag(): Map<String, Long> = store.notifications.lagSnapshot()
}
