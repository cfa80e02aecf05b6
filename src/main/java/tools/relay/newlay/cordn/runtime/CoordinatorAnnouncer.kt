package tools.relay.newlay.cordn.runtime

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tools.relay.newlay.client.ClientAuth
import tools.relay.newlay.client.OkResult
import tools.relay.newlay.client.RelayPeerConfig
import tools.relay.newlay.core.Event
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.policy.config.CordnSettings

/**
 * Publishes the coordinator's announcement events (its relay list and its profile): locally
 * through [localPublish] and to every announce target relay, once on [start] and then on the
 * configured interval.
 *
 * @param identity signs every published event.
 * @param relayUrls the relay's configured URLs, listed into the relay-list event.
 * @param settings announce intervals/targets/profile config.
 * @param localPublish submits an event to the relay itself and returns its OK result.
 * @param scope lifetime of the periodic announce loop.
 * @param nowMillis wall-clock time for event `created_at`.
 * @param peers factory for connections to the listed remote relays.
 */
class CoordinatorAnnouncer(
    private val identity: RelayIdentity,
    private val relayUrls: List<String>,
    private val settings: CordnSettings,
    private val localPublish: suspend (Event) -> OkResult,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val nowMillis: () -> Long,
    private val log: (String) -> Unit = {},
    private val peers: AnnouncePeerFactory = RelayPeerAnnounceFactory,
    /** Connect-plus-OK bound for publishing to an announce target ([announceTo]). */
    private val relayTimeoutMs: Long = RELAY_TIMEOUT_MS,
    /** Whether local-only listen URLs may appear in the published relay list. */
    private val announceLocalUrls: Boolean = false,
) {
    companion object {
        /** Default bound for connecting to and publishing at one remote relay. */
        const val RELAY_TIMEOUT_MS = 15_000L

    }

    private var job: Job? = null

    /** The last pass's outcome; written by [announceOnce]. */
    var lastReport: AnnounceReport? = null
        private set

    /** Mints the `created_at` (in seconds) shared by the events of one announce pass. */
    private val clock = AnnounceClock { nowMillis() / 1000 }

    fun start() {
        // Targets are recomputed on every pass, and this list is only used for the log line.
        val publicUrls = AnnounceEvents.targets(settings.announceRelays + settings.relays, relayUrls)
        log("cordn announce: relay list -> own relay" + (if (publicUrls.isEmpty()) " only" else " + " + publicUrls.size + " relay(s): " + publicUrls.joinToString()) +
            ", with profile \"${profileName()}\"")
        job = scope.launch {
            runGuarded()
            // A non-positive interval means a single announce and no periodic loop.
            val intervalMs = settings.announceIntervalSecs * 1000L
            if (intervalMs <= 0) return@launch
            while (isActive) {
                // The first pass runs without waiting. Each later pass starts one interval after
                // the previous one ends, so passes are spaced by the interval plus pass time.
                delay(intervalMs)
                runGuarded()
            }
        }
    }

    private fun profileName(): String =
        settings.profileName ?: AnnounceEvents.defaultProfileName(AnnounceEvents.relayUrls(relayUrls + settings.relays))

    fun stop() {
        // Cancelling reaches in-flight publishes, and each open peer is still closed.
        job?.cancel()
        job = null
    }

    // Cancellation must still propagate; any other failure is only logged.
    private suspend fun runGuarded() {
        try {
            announceOnce()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("cordn announce failed: ${e.message}")
        }
    }

    suspend fun announceOnce(): AnnounceReport {
        // One `created_at` is shared by the relay-list and profile events of this pass.
        val createdAt = clock.next()
        val listedUrls = AnnounceEvents.relayUrls(relayUrls + settings.relays, announceLocalUrls)
        // Loud, not quiet: a relay with no public URL to list is not discoverable.
        if (listedUrls.isEmpty()) log(
            "cordn announce: no public relay url to list (local addresses are left out); skipping the relay list - " +
                "add a public relay to [cordn] relays or [relay] urls"
        )
        // The relay-list event is only published with at least one listed URL.
        val toPublish = buildList {
            if (listedUrls.isNotEmpty()) add(AnnounceEvents.relayList(identity, createdAt, listedUrls))
            add(AnnounceEvents.profile(identity, createdAt, profileName(), settings.profileAbout, settings.profilePicture))
        }
        // Publish each event locally and record the outcome per kind.
        val published = HashMap<Int, String>()
        for (event in toPublish) {
            val result = try {
                val ok = localPublish(event)
                if (ok.accepted) "ok" else "rejected: ${ok.message}"
            } catch (e: TimeoutCancellationException) {
                "timeout: ${e.message}"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "failed: ${e.message}"
            }
            // Results are keyed by event kind, so a later event of the same kind overwrites an
            // earlier result.
            published[event.kind] = result
        }

        // Each announce target is published to concurrently under one overall deadline;
        // targets without a result inside it are reported as "timeout".
        val publicTargets = AnnounceEvents.targets(settings.announceRelays + settings.relays, relayUrls)
        val remotes = linkedMapOf<String, String>()
        if (publicTargets.isNotEmpty()) {
            // The bound is twice the per-relay timeout because one target may spend up to that
            // long opening and as long again publishing. With the default it is 30_000 ms for all
            // targets together.
            val deadline = relayTimeoutMs * 2L
            val settled = withTimeoutOrNull(deadline) {
                publicTargets.map { url ->
                    async { url to announceTo(url, toPublish) }
                }.awaitAll()
            }
            // Every target starts as "timeout" and is overwritten only from a completed batch. If
            // the deadline hits, all targets stay "timeout", even ones that had already finished.
            // The linked map keeps the configured target order.
            for (url in publicTargets) remotes[url] = "timeout"
            settled?.forEach { (url, result) -> remotes[url] = result }
        }
        val report = AnnounceReport(createdAt, published, remotes)
        // This stays unchanged when a pass throws or is cancelled, so it always holds the last
        // completed pass.
        lastReport = report
        log(report.summary())
        return report
    }

    /**
     * Connect to one announce target, publish the pass's events, close — and report how it
     * went: the publish outcome, or "timeout …", "open failed: …", "failed: …".
     */
    internal suspend fun announceTo(url: String, events: List<Event>): String {
        val clientAuth =
            object : ClientAuth { override fun authEvent(relayUrl: String, challenge: String) = identity.signEvent(nowMillis() / 1000, 22242, listOf(listOf("relay", relayUrl), listOf("challenge", challenge)), "") }
        val peerConfig = RelayPeerConfig(relayTimeoutMs, relayTimeoutMs)
        val peer = try {
            peers.open(url, peerConfig, clientAuth)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // No peer was opened on this path, so there is nothing to close.
            return "open failed: ${e.message}"
        }
        return try {
            // A null from the publish bound becomes a "timeout after … ms" result instead of an
            // exception.
            withTimeoutOrNull(relayTimeoutMs) { peer.publishTo(events) } ?: "timeout after ${relayTimeoutMs} ms"
        } catch (e: TimeoutCancellationException) {
            "timeout: ${e.message}"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "failed: ${e.message}"
        } finally {
            // The peer is closed on every path, even when the caller is cancelled.
            withContext(NonCancellable) { peer.close() }
        }
    }
}
