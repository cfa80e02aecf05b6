package tools.relay.newlay.server

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.RejectPrefix
import tools.relay.newlay.core.matches
import tools.relay.newlay.core.matchesAny
import tools.relay.newlay.core.search.SearchContent
import tools.relay.newlay.store.NotificationBus
import tools.relay.newlay.store.SearchConfig
import tools.relay.newlay.store.SearchQuery
import tools.relay.newlay.store.searchQueryOrNull

/**
 * Central NIP-01 `REQ`/`EVENT` fan-out hub.
 *
 * One actor (coroutine loop) owns every live subscription and serializes all
 * access, so there are no locks on the hot path. It subscribes once to the
 * [NotificationBus] ("fanout"), and checks every committed event against every
 * [Entry] using [matchesAny] plus the entry's [EventVisibility].
 *
 * Handshake: each entry has a bounded [Entry.buffer] plus a `live` flag. A
 * registration starts `live = false`; [activate] fires `EOSE`, moves the buffered
 * events (skipping any in `sentIds`) via `EVENT`, and flips `live`. All of that
 * runs inside the actor loop, so no live event is duplicated or lost around `EOSE`.
 */
class SubscriptionRegistry(
    scope: CoroutineScope,
    notifications: NotificationBus,
    private val maxBufferPerSub: Int = 512,
    private val searchConfig: SearchConfig = SearchConfig(),
) {

    private sealed class Command {
        class Register(val entry: Entry, val ack: CompletableDeferred<Unit>) : Command()
        class Activate(val connId: Long, val subId: String, val sentIds: MutableSet<EventId>) : Command()
        class Unregister(val connId: Long, val subId: String) : Command()
        class UnregisterAll(val connId: Long) : Command()
        class PublishEphemeral(val event: Event) : Command()
    }

    private class Entry(
        val connId: Long,
        val subId: String,
        val filters: List<Filter>,
        val sink: SubscriptionSink,
        val visibility: EventVisibility,
    ) {
        /** Parsed/validated per-filter NIP-50 query, or null — parsed once here, not per event. */
        val searchQueries: List<SearchQuery?> = filters.map { searchQueryOrNull(it) }
        /**
         * Entries without any search filter take the cheaper matchesAny path in fanOut.
         */
        val hasSearch: Boolean = searchQueries.any { it != null }

        val buffer = ArrayList<Event>()
        var live = false

        /** True once the buffer overflowed; the subscription must be closed at [activate]. */
        var bufferOverflowed = false
    }

    private val commands = Channel<Command>(Channel.UNLIMITED)
    /**
     * The bus subscription is taken at construction, before the loop starts, so commits made
     * meanwhile wait in its queue instead of being missed.
     */
    private val busSub = notifications.subscribe("fanout", 1024)
    private val entries = HashMap<Long, HashMap<String, Entry>>()

    private val job = scope.launch { loop() }

    /**
     * Registers a subscription and suspends until the actor loop installs it.
     * Events published before [activate] is called are buffered and delivered
     * by [activate].
     */
    suspend fun register(
        connId: Long,
        subId: String,
        filters: List<Filter>,
        sink: SubscriptionSink,
        visibility: EventVisibility = EventVisibility.ALL,
    ) {
        val ack = CompletableDeferred<Unit>()
        // The channel is unlimited, so trySend fails only after the channel is closed; awaiting
        // the ack then makes register return only once the entry can receive fan-out.
        commands.trySend(Command.Register(Entry(connId, subId, filters, sink, visibility), ack))
        ack.await()
    }

    /**
     * Completes the handshake: EOSE, then the buffered live events (skipping any
     * id in [sentIds], which is extended with every id delivered here). Marks the
     * subscription live. Asynchronous; EOSE is guaranteed to precede these events
     * because everything runs on the same serial actor queue.
     */
    fun activate(connId: Long, subId: String, sentIds: MutableSet<EventId>) {
        commands.trySend(Command.Activate(connId, subId, sentIds))
    }

    fun unregister(connId: Long, subId: String) {
        commands.trySend(Command.Unregister(connId, subId))
    }

    fun unregisterAll(connId: Long) {
        commands.trySend(Command.UnregisterAll(connId))
    }

    /**
     * Fans an event straight to matching subscribers without it passing through
     * the store's [NotificationBus].
     */
    fun publishEphemeral(event: Event) {
        commands.trySend(Command.PublishEphemeral(event))
    }

    /**
     * Cancelling the bus subscription before the job stops new batches from being queued for a
     * loop that is shutting down.
     */
    fun stop() {
        busSub.cancel()
        job.cancel()
    }

    /**
     * The bus branch is dropped from the select once its channel closes, so commands keep being
     * served; a closed bus stops only committed-event fan-out, not ephemeral publishes.
     */
    private suspend fun loop() {
        var busOpen = true
        while (true) {
            select {
                commands.onReceive { handle(it) }
                if (busOpen) {
                    busSub.batches.onReceiveCatching { result ->
                        val batch = result.getOrNull()
                        if (batch == null) busOpen = false else batch.events.forEach { fanOut(it.event) }
                    }
                }
            }
        }
    }

    private fun handle(cmd: Command) {
        when (cmd) {
            is Command.Register -> {
                // Registering an existing (connId, subId) replaces the old entry, so its buffer
                // and live state start over.
                entries.getOrPut(cmd.entry.connId) { HashMap() }[cmd.entry.subId] = cmd.entry
                cmd.ack.complete(Unit)
            }
            is Command.Activate -> {
                // Activate for an entry already unregistered or closed is a no-op.
                val entry = entries[cmd.connId]?.get(cmd.subId) ?: return
                // A second Activate for a live entry is ignored, so EOSE is sent at most once per
                // entry.
                if (entry.live) return
                if (entry.bufferOverflowed) {
                    // The subscription missed live events while it was still
                    // replaying history; emitting the capped tail would silently
                    // present an incomplete window as complete. Close instead so
                    // the client re-subscribes and gets a fresh, ordered snapshot.
                    val map = entries.getValue(cmd.connId)
                    // The connection's map is removed when it empties, so entries never keeps
                    // connIds with no subscriptions.
                    map.remove(cmd.subId)
                    if (map.isEmpty()) entries.remove(cmd.connId)
                    entry.sink.offerClosed(entry.subId, RejectPrefix.Error.format("live events were dropped while the subscription was starting; re-subscribe"))
                    return
                }
                entry.sink.offerEose(entry.subId)
                for (ev in entry.buffer) {
                    // sentIds.add returns false for an id already sent during the stored replay,
                    // so an event both stored and buffered goes out once.
                    if (cmd.sentIds.add(ev.id)) entry.sink.offerBuffered(entry.subId, ev)
                }
                // Clearing before marking live means later matches go straight to offerEvent and
                // never into the buffer again.
                entry.buffer.clear()
                entry.live = true
            }
            is Command.Unregister -> {
                val map = entries[cmd.connId] ?: return
                map.remove(cmd.subId)
                // Unregistering an unknown connId or subId changes nothing.
                if (map.isEmpty()) entries.remove(cmd.connId)
            }
            is Command.UnregisterAll -> entries.remove(cmd.connId)
            is Command.PublishEphemeral -> fanOut(cmd.event)
        }
    }

    private fun fanOut(event: Event) {
        // Computed at most once per event, and only if a search-subscription's
        // matching filter actually reaches the search step.
        var tokens: Set<String>? = null
        // The loop variable shadows the registry's entries map; here it is one connection's
        // subId-to-Entry map.
        for (entries in entries.values) {
            for (entry in entries.values) {
                val matched = if (!entry.hasSearch) {
                    // No per-filter search fields: plain "some filter matches".
                    entry.filters.matchesAny(event)
                } else {
                    // At least one filter carries NIP-50 search, so evaluate per
                    // filter: a non-search filter sibling must not be suppressed
                    // just because a search sibling did not match.
                    entry.filters.indices.any { i ->
                        entry.filters[i].matches(event) &&
                            entry.searchQueries[i]?.let { query ->
                                // Kinds the search config doesn't index never
                                // match a search filter.
                                searchConfig.indexes(event.kind) && query.matches(
                                    tokens ?: SearchContent.tokens(event.kind, event.content)
                                        .also { tokens = it }
                                )
                            } != false
                    }
                }
                // Visibility is checked after matching, so a hidden event is neither sent nor
                // buffered and never counts toward the overflow cap.
                if (!matched || !entry.visibility.canSee(event)) continue
                if (entry.live) {
                    entry.sink.offerEvent(entry.subId, event)
                } else if (entry.buffer.size < maxBufferPerSub) {
                    entry.buffer.add(event)
                } else {
                    // Keeping a bounded tail and still emitting it after EOSE
                    // would hide the loss. Mark the entry dead; activate()
                    // closes it, and the client re-subscribes for gap-free history.
                    entry.bufferOverflowed = true
                }
            }
        }
    }
}
