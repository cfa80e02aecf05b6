package tools.relay.newlay.server

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray

/**
 * Relay-owned, relay-local runtime registries + the exactly-one decision
 * for the pairing-only mode. State is shared across connections (NOT
 * per-connection): subscriptions/dedup/connection counters outlive any
 * one socket.
 *
 * Concurrency: a SINGLE [Mutex] guards *all* mutation — predicate,
 * commit, and the resulting delivery decision — so two sockets/events can
 * never both claim the one subscriber for a `#p`.
 */
class PairingRelayState(
    private val limits: PairingLimits,
    private val nowMillis: () -> Long,
) {
    sealed interface RegisterResult {
        data object Ok : RegisterResult
        /** Another live subscription for the same `#p` already exists. */
        data object DuplicateP : RegisterResult
        /** The subscriber's per-connection writer refused the EOSE. */
        data object WriterDead : RegisterResult
    }

    sealed interface DeliverResult {
        data object Delivered : DeliverResult
        /** No single live subscriber for the `#p`, the per-`#p` delivery
         *  budget is exhausted, or the relay is at capacity. */
        data class Rejected(val reason: String) : DeliverResult
        /** Matched a subscriber but its writer refused the EVENT. */
        data object SendFailed : DeliverResult
    }

    sealed interface ReserveResult {
        data object Duplicate : ReserveResult
        /** Dedup list is at its hard cap after pruning — fail closed. */
        data object AtCapacity : ReserveResult
        data object Reserved : ReserveResult
    }

    private class PairSub(
        val connId: Long,
        val subId: String,
        val pHex: String,
        val writer: Channel<PairOut>,
    )

    // `subs`, `seenIds`, `delivered`, `connCount`, and `nextConnId` are all
    // mutated under `mutex` only.
    private var connCount = 0
    private var nextConnId = 0L
    private val mutex = Mutex()

    // — `subs`: the live per-`#p` subscription registry.
    private val subs = mutableListOf<PairSub>()

    // — `seenIds`: an insertion-ordered, TTL-bounded event-id dedup list
    //   (oldest entry is at index 0 since new entries are always
    //   appended). A hard `dedupCap` entry limit fails closed and an
    //   entry expires only after `entryTtlMillis`.
    private val seenIds = mutableListOf<Pair<String, Long>>()       // eventIdHex -> seenAtMs

    // — `delivered`: TTL-expiring per-`#p` delivered-event counter.
    private val delivered = mutableMapOf<String, Pair<Int, Long>>() // pHex -> (count, touchedMs)

    /** Admit one more WebSocket session, or report the relay is at capacity. */
    suspend fun tryAcquireConn(): Boolean = mutex.withLock {
        // The check and the increment share one lock hold, so concurrent sessions can never push
        // `connCount` past `maxConns`.
        if (connCount >= limits.maxConns) {
            false
        } else {
            connCount++
            true
        }
    }

    /**
     * This must be paired with a successful `tryAcquireConn` only; an extra release would let the
     * count undercount live sessions.
     */
    suspend fun releaseConn(): Unit = mutex.withLock { connCount-- }

    /**
     * Post-increment: the first id handed out is 0, and ids are never reused while this state
     * lives.
     */
    suspend fun allocConnId(): Long = mutex.withLock { nextConnId++ }

    /**
     * Register a `#p` subscription. Rejects a duplicate `#p`, but allows
     * coexisting distinct `#p`. The EOSE write happens under the lock AFTER
     * the duplicate check, so a rejected `#p` never reads as an accepted
     * subscription to its client.
     */
    suspend fun registerSub(
        connId: Long,
        subId: String,
        pHex: String,
        writer: Channel<PairOut>,
        eoseText: String,
    ): RegisterResult = mutex.withLock {
        // Only one live subscription per `#p` across all connections is allowed, which is what
        // lets `deliverSingle` treat more than one match as an error.
        if (subs.any { it.pHex == pHex }) {
            return@withLock RegisterResult.DuplicateP
        }
        // The EOSE is queued with `trySend` so the lock is never held on a suspending send; if the
        // writer refuses it, nothing is registered.
        if (writer.trySend(PairOut.Text(eoseText)).isFailure) {
            return@withLock RegisterResult.WriterDead
        }
        // The subscription is added only after its EOSE was queued, so any EVENT sent to this
        // writer is always queued behind the EOSE.
        subs.add(PairSub(connId, subId, pHex, writer))
        RegisterResult.Ok
    }

    /**
     * Every subscription owned by the connection is dropped, which frees its `#p` for a new
     * registration.
     */
    suspend fun removeSub(connId: Long): Unit = mutex.withLock { subs.removeAll { it.connId == connId } }

    /**
     * Reserve an event id in the TTL/bounded dedup list. Expires before
     * checking, fails closed on a duplicate or when still at `dedupCap`
     * after pruning; a `Reserved` id stays registered until it expires or
     * is explicitly rolled back.
     */
    suspend fun reserveId(idHex: String): ReserveResult = mutex.withLock {
        val now = nowMillis()
        // Pruning has to run before the duplicate and capacity checks; otherwise expired ids would
        // keep blocking both a legitimate re-send and new ids once `dedupCap` is reached.
        seenIds.removeAll { now - it.second >= limits.entryTtlMillis }
        if (seenIds.any { it.first == idHex }) {
            return@withLock ReserveResult.Duplicate
        }
        // Fails closed: when the list is still full after pruning, the id is refused rather than
        // evicting a live entry, which would let that old id be accepted again.
        if (seenIds.size >= limits.dedupCap) {
            return@withLock ReserveResult.AtCapacity
        }
        // The id is stamped with the same `now` used for pruning, so it expires exactly
        // `entryTtlMillis` after this reservation.
        seenIds.add(idHex to now)
        ReserveResult.Reserved
    }

    /** Roll back a [reserveId] whose delivery was not accepted. */
    suspend fun unreserveId(idHex: String): Unit = mutex.withLock {
        // Only the first matching entry is removed; `reserveId` never adds a duplicate id, so at
        // most one can exist.
        val i = seenIds.indexOfFirst { it.first == idHex }
        if (i >= 0) {
            seenIds.removeAt(i)
        }
    }

    /**
     * Send [event] to exactly one live subscriber for [pHex] — the
     * ambiguity check is within `#p`, NOT globally, so two different live
     * `#p` never mix. The checks and the send stay under the same [mutex]
     * hold, so concurrent events can't race past the per-`#p` delivery
     * budget either.
     */
    suspend fun deliverSingle(pHex: String, event: JsonObject): DeliverResult = mutex.withLock {
        val matches = subs.filter { it.pHex == pHex }
        when (matches.size) {
            0 -> DeliverResult.Rejected("no live subscriber")
            1 -> {
                val sub = matches[0]
                val now = nowMillis()
                // Expired counters are pruned before the budget and map-cap checks, so a `#p` idle
                // for `entryTtlMillis` starts again at zero and frees a slot toward
                // `deliveredMapCap`.
                delivered.entries.removeAll { now - it.value.second >= limits.entryTtlMillis }
                val count = delivered[pHex]?.first ?: 0
                if (count >= limits.maxDeliveredPerP) {
                    DeliverResult.Rejected("recipient session budget exhausted")
                } else if (delivered.size >= limits.deliveredMapCap && !delivered.containsKey(pHex)) {
                    // Hard bound on the number of distinct `#p` tracked at once.
                    DeliverResult.Rejected("relay at capacity")
                } else {
                    val text = buildJsonArray {
                        add("EVENT")
                        add(sub.subId)
                        add(event)
                    }.toString()
                    if (sub.writer.trySend(PairOut.Text(text)).isSuccess) {
                        // The counter advances only on a successful send, and its timestamp is
                        // refreshed each time, so a steadily used `#p` never expires while a
                        // failed send costs no budget.
                        delivered[pHex] = (count + 1) to now
                        DeliverResult.Delivered
                    } else {
                        DeliverResult.SendFailed
                    }
                }
            }
            else -> DeliverResult.Rejected("ambiguous recipient")
        }
    }
}
