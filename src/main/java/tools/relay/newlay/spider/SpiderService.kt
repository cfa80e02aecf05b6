package tools.relay.newlay.spider

import java.util.concurrent.atomic.AtomicBoolean
import tools.relay.newlay.client.IngestBridge
import tools.relay.newlay.core.Event
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.PlannedEventQuery
import tools.relay.newlay.store.Store

/**
 * Top-level spider facade: one [SpiderEngine] per [SpiderSet], with a single shared [IngestBridge]
 * and a single shared [LmdbPeerHealth].
 */
class SpiderService(
    store: Store,
    dbs: SpiderDatabases,
    sets: List<SpiderSet>,
    seedRelays: List<String>,
    config: SpiderEngineConfig = SpiderEngineConfig(),
    connector: PeerConnector = RelayPeerConnector(),
    query: EventQuery = PlannedEventQuery(store),
    preIngest: (Event) -> Boolean = { _ -> true },
) {
    // The one health instance is shared by every engine and also flushed directly by stop, so
    // engines and service see the same records.
    val health: LmdbPeerHealth = LmdbPeerHealth(store, dbs)
    private val ingest = IngestBridge(store = store, preIngest = preIngest)
    // Engines are built eagerly in list order; start and stop walk them in that same order.
    private val engines: List<SpiderEngine> = sets.map { set ->
        SpiderEngine(store, dbs, query, ingest, set, seedRelays, connector, config, health, extraFlush = { health.flush() })
    }
    private val started = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)

    fun start() {
        // The compare-and-set makes repeated start calls start each engine at most once.
        if (started.compareAndSet(false, true)) engines.forEach { it.start() }
    }

    /** Stops every engine once, then flushes the shared health records; a failing flush is ignored. */
    suspend fun stop() {
        // Only the first stop call proceeds; later calls return at once, even if start never ran.
        if (!stopped.compareAndSet(false, true)) return
        engines.forEach { it.stop() }
        // The final flush runs after every engine has stopped, so no engine writes health records
        // after it.
        runCatching { health.flush() }
    }

    fun status(): List<SpiderStatus> = engines.map { it.status() }

    // Returns the first engine whose set owner hex matches exactly, or null when none does.
    fun engine(ownerHex: String): SpiderEngine? = engines.firstOrNull { it.set.owner.hex == ownerHex }
}
