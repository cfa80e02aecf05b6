package tools.relay.newlay.client

import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.toHex
import tools.relay.newlay.core.negentropy.ArrayStorage
import tools.relay.newlay.core.negentropy.Negentropy
import tools.relay.newlay.core.negentropy.ReconcileResult

/**
 * Syncs with a peer: first NIP-77 (negentropy) with a have/need exchange.
 * If NIP-77 fails, a fallback kicks in: paged fetching for the down direction
 * and publishing all local events for the up direction.
 */
suspend fun sync(
    peer: SyncPeer, filter: Filter, direction: SyncDirection,
    local: SyncLocal, config: SyncConfig = SyncConfig(),
): SyncReport {
    val start = TimeSource.Monotonic.markNow()
    val events = local.postings(filter)
    // Postings with item -1 are left out of negentropy. The fallback upload still walks all of
    // `events`, including them.
    val byItem = events.filter { it.first != -1L }
    val storage = ArrayStorage.of(byItem.map { (item, id) -> item.toULong() to id.bytes })
    val neg = Negentropy(storage, frameSizeLimit = config.frameSizeLimit)
    var pushed = 0; var pushRejected = 0; var rejected = 0; var received = 0; var rounds = 0; var pages = 0
    var fallback = false
    val doDown = direction == SyncDirection.Down || direction == SyncDirection.Both
    val doUp = direction == SyncDirection.Up || direction == SyncDirection.Both

    // 1) NIP-77: have/need rounds while the peer keeps replying and the round limit is not used up.
    //    An error while opening or exchanging switches to the fallback.
    var negDone = false
    // Cancellation is rethrown so the coroutine actually stops. Any other failure to open the
    // session switches to the fallback.
    val handle = try { peer.openNeg(filter, neg.initiate().toHex()) } catch (e: CancellationException) { throw e } catch (_: Exception) { fallback = true; null }
    if (handle != null) {
        try {
            while (rounds < config.maxRounds) {
                val inbound = handle.receive()
                if (inbound is NegInbound.Unsupported) {
                    fallback = true
                    break
                } else {
                    val msgHex = (inbound as NegInbound.Msg).hex
                    rounds++
                    val msg = msgHex.hexToBytesStrict()
                    if (msg == null) { fallback = true; break }
                    when (val r = neg.reconcile(msg)) {
                        is ReconcileResult.Error -> { fallback = true; break }
                        is ReconcileResult.Ok -> {
                            r.response?.let { handle.send(it.toHex()) }
                            if (doDown) downloadNeeded(peer, r.needIds, local, config) { inc, rej -> received += inc; rejected += rej }
                            if (doUp) uploadHave(local, r.haveIds, peer) { pub, rej -> pushed += pub; pushRejected += rej }
                            // A null response means reconciliation is finished. This round's need
                            // and have ids have already been handled above, so breaking here loses
                            // nothing.
                            if (r.response == null) { negDone = true; break }
                        }
                    }
                }
            }
            // The round limit ran out before the peer sent a final message, so reconciliation is
            // incomplete and the fallback runs.
            if (!negDone) fallback = true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            fallback = true
        } finally { runCatching { handle.close() } }
    }

    // 2) Fallback down: paged fetch from until back toward since.
    if (fallback && doDown) {
        var pagedUntil = filter.until
        val pagedSince = filter.since
        var boundaryIds: HashSet<EventId> = HashSet()
        while (pages < config.maxPages) {
            // A PeerException ends paging with whatever has been received so far. Other exception
            // types propagate to the caller.
            val got = try { peer.fetchOnce(listOf(filter.withWindow(pagedUntil, config.pageSize))) } catch (e: CancellationException) { throw e } catch (_: PeerException) { break }
            pages++
            var newCount = 0
            for (e in got) if (!boundaryIds.contains(e.id)) { newCount++; ingestCounted(local, e) { ok -> if (ok) received++ else rejected++ } }
            // Stops when a page brings nothing unseen or comes back short. Without the first
            // check, a full page lying entirely in an already-seen second would repeat forever.
            if (newCount == 0 || got.size < config.pageSize) break
            val minCreatedAt = got.minOf { it.createdAt }
            // Stops once the page reaches the since bound, since anything older is outside the
            // filter.
            if (pagedSince != null && minCreatedAt <= pagedSince) break
            val idsAtMin = got.filter { it.createdAt == minCreatedAt }.map { it.id }.toHashSet()
            // When the oldest second on this page equals the current until, that second spans
            // pages, so its ids are added to the skip set; otherwise the set restarts with just
            // the new boundary second.
            if (pagedUntil != null && minCreatedAt == pagedUntil) boundaryIds.addAll(idsAtMin) else boundaryIds = idsAtMin
            // Example: a page of pageSize events whose oldest second is 1000, holding ids A and B,
            // sets until to 1000. The next page returns A and B again, and they are skipped.
            pagedUntil = minCreatedAt // boundary events will come again — their ids are in boundaryIds
        }
    }

    // 3) Fallback up: publish all local events matching the filter.
    if (fallback && doUp) {
        for ((_, eid) in events) {
            val ev = local.getEvent(eid) ?: continue
            // Only PeerException is caught here. Cancellation and other errors end the whole sync.
            try { if (peer.publish(ev).accepted) pushed++ else pushRejected++ } catch (_: PeerException) { pushRejected++ }
        }
    }

    return SyncReport(direction, pushed, pushRejected, received, rejected, rounds, fallback, pages, start.elapsedNow().inWholeMilliseconds)
}

private suspend fun ingestCounted(local: SyncLocal, ev: Event, cb: (Boolean) -> Unit) {
    // Duplicate counts as neither received nor rejected.
    when (local.ingest(ev)) { is IngestResult.Stored -> cb(true); is IngestResult.Rejected -> cb(false); is IngestResult.Duplicate -> {} }
}

private suspend fun publishCounted(peer: SyncPeer, ev: Event, cb: (Boolean) -> Unit) {
    try {
        val r = peer.publish(ev)
        cb(r.accepted)
    } catch (e: CancellationException) {
        throw e
    } catch (_: PeerException) { cb(false) }
}

// download: needed ids are requested in chunks of idBatchSize and only requested events are
// accepted; a failed request counts the whole chunk as rejected
private suspend fun downloadNeeded(peer: SyncPeer, needIds: List<EventId>, local: SyncLocal,
                                   config: SyncConfig, cb: (inc: Int, rej: Int) -> Unit) {
    for (chunk in needIds.chunked(config.idBatchSize)) {
        val wanted = chunk.toHashSet()
        val events = try { peer.fetchOnce(listOf(Filter(ids = chunk, limit = chunk.size))) } catch (e: CancellationException) { throw e } catch (_: PeerException) { cb(0, chunk.size); continue }
        for (e in events) {
            // Events the peer returns but that were not requested in this chunk are ignored and
            // not counted.
            if (!wanted.contains(e.id)) continue
            when (local.ingest(e)) { is IngestResult.Stored -> cb(1, 0); is IngestResult.Rejected -> cb(0, 1); is IngestResult.Duplicate -> {} }
        }
    }
}

// upload: publishes the local events for haveIds; ids missing locally count as rejected.
private suspend fun uploadHave(local: SyncLocal, haveIds: List<EventId>,
                               peer: SyncPeer, cb: (pub: Int, rej: Int) -> Unit) {
    for (eid in haveIds) {
        val ev = local.getEvent(eid)
        // A have id with no local event is counted as a rejected push.
        if (ev == null) { cb(0, 1); continue }
        publishCounted(peer, ev) { ok -> if (ok) cb(1, 0) else cb(0, 1) }
    }
}

fun Filter.withWindow(until: Long?, limit: Int?): Filter =
    copy(until = until, limit = limit)
