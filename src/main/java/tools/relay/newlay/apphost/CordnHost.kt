package tools.relay.newlay.apphost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull

import tools.relay.newlay.client.RelayUrl
import tools.relay.newlay.cordn.protocol.McpRouter
import tools.relay.newlay.cordn.runtime.CoordinatorAnnouncer
import tools.relay.newlay.cordn.runtime.CordnRuntime
import tools.relay.newlay.cordn.runtime.RetentionSweeper
import tools.relay.newlay.cordn.service.CoordinatorService
import tools.relay.newlay.cordn.storage.CordnStorage
import tools.relay.newlay.cordn.storage.LmdbCordnStorage
import tools.relay.newlay.core.CordnAddress
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.policy.config.CordnSettings
import tools.relay.newlay.server.RelayNode

/**
 * App-side owner of the embedded Cordn coordinator. The identity key is read through [readKeyFile],
 * and the advertised coordinator address names the public relays of the node plus the coordinator's
 * own [cordn] relays.
 */
internal class CordnHost(
    private val node: RelayNode,
    /** Reads the key file named in [CordnSettings.identityKeyFile]; an exception on failure. */
    private val readKeyFile: (String) -> String,
    private val settings: CordnSettings = node.config.cordn,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest; stop() cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var store: CordnStorage? = null
    private var sweeper: RetentionSweeper? = null
    private var runtime: CordnRuntime? = null
    private var announcer: CoordinatorAnnouncer? = null

    /** Hex pubkey of the running coordinator; null until the local coordinator starts. */
    var coordinatorPubkeyHex: String? = null
        private set

    /** The coordinator nprofile; null until the local coordinator starts. */
    var coordinatorNprofile: String? = null
        private set

    /** The shareable coordinator link; null until the local coordinator starts. */
    var coordinatorLink: String? = null
        private set

    /** Starts the enabled Cordn roles. Failures are startup failures. */
    fun start(resolvedPort: Int) {
        if (settings.openRpc) {
            Log.info("cordn") {
                "${settings.mode.name.lowercase()} mode: " +
                    (if (settings.runsCoordinator) "running the embedded coordinator" else "no embedded coordinator") +
                    "; carrying ContextVM/gift-wrap traffic for any coordinator"
            }
        }
        // With no embedded coordinator the host only logs, and every field stays null; stop() then
        // has nothing to stop but still cancels the scope.
        if (!settings.runsCoordinator) return
        val keyFile =
            checkNotNull(settings.identityKeyFile) { "[cordn] enabled without identity_key_file" }
        val hex =
            try {
                // trim drops a trailing newline or spaces so the file content parses as hex.
                readKeyFile(keyFile).trim()
            } catch (e: Exception) {
                throw IllegalStateException("failed to read cordn identity key file $keyFile: ${e.message}", e)
            }
        val identity =
            checkNotNull(RelayIdentity.fromHex(hex)) {
                "cordn identity key file $keyFile does not contain a 64-char hex secret key"
            }
        // Only reached once RelayIdentity.fromHex accepted the same string.
        val secretKey = hex.hexToBytes()
        val dataDir = settings.dataDir ?: "${node.config.relay.dataDir}/cordn"

        // A single-threaded dispatcher serializes all blocking work on the LMDB store.
        val io = Dispatchers.Default.limitedParallelism(1)
        // MiB to bytes: 64 shl 20 = 67,108,864.
        val kv = LmdbCordnStorage.open(dataDir, settings.mapSizeMb shl 20, io)
        // Stored before the later steps so stop() can close it even if a later constructor or
        // start throws.
        store = kv
        val coordinator =
            CoordinatorService(
                storage = kv,
                quotaMaxPerIdentity = settings.maxKeyPackagesPerIdentity,
                quotaMaxLastResortPerIdentity = settings.maxLastResortPerIdentity,
                rateLimitEnabled = true,
                rateLimitRefillPerMinute = settings.ratePerMin,
                rateLimitBurst = settings.rateBurst,
                now = { wallclockMillis() },
                log = { Log.warn("cordn", it) },
                maxPageSize = settings.maxPageSize,
                inboundByteLimitEnabled = settings.inboundByteLimitEnabled,
                inboundBytesPerMinute = settings.inboundBytesPerMin,
                inboundBytesBurst = settings.inboundBytesBurst,
            )
        val rt =
            CordnRuntime(
                identity = identity,
                seckey32 = secretKey,
                service = coordinator,
                storage = kv,
                router = McpRouter(coordinator),
                // Unless configured, the runtime reaches the node's own relay over loopback.
                relayUrl = settings.relayUrl ?: "ws://127.0.0.1:$resolvedPort/",
                canonicalUrl = node.config.relay.canonicalUrl,
                // Configured [cordn] relays augment the discovery relay list.
                remoteRelayUrls = settings.relays,
                scope = scope,
                nowMillis = { wallclockMillis() },
                log = { message -> Log.info("cordn") { message } },
                storedResponseTtlSeconds = settings.retentionDays * 86400L,
            )
        // Assigned before start so stop() can reach a runtime whose start failed partway.
        runtime = rt
        rt.start()
        val sw =
            RetentionSweeper(
                coordinator,
                kv,
                settings.retentionDays,
                scope = scope,
                nowMillis = { wallclockMillis() },
                log = { message -> Log.info("cordn") { message } },
            )
        sweeper = sw
        sw.start()
        // These three are set only after runtime and sweeper started, so non-null means a running
        // coordinator.
        coordinatorPubkeyHex = identity.pubkey.hex
        // Relay hints: the node's public relays plus the coordinator's configured relays.
        val hints = RelayUrl.publicUrls(node.config.relay.urls + settings.relays)
        coordinatorNprofile = CordnAddress.nprofile(identity.pubkey.hex, hints)
        coordinatorLink = CordnAddress.coordinatorLink(identity.pubkey.hex, hints)
        // An empty hint list is not fatal; the coordinator runs, but its nprofile and link carry
        // no relay.
        if (hints.isEmpty()) {
            Log.warn(
                "cordn",
                "the coordinator's nprofile names no public relay, so clients cannot reach it from it; add one to [cordn] relays",
            )
        }
        Log.info("cordn") {
            "coordinator started (pubkey ${identity.pubkey.hex.take(12)}…, data $dataDir)"
        }

        // Public coordinator announcement.
        announcer =
            CoordinatorAnnouncer(
                identity = identity,
                relayUrls = node.config.relay.urls,
                settings = settings,
                localPublish = rt::publish,
                scope = scope,
                nowMillis = { wallclockMillis() },
                log = { message -> Log.info("cordn") { message } },
            ).also { it.start() }
    }

    /**
     * Stops in reverse dependency order: announcer and sweeper publish through or read the runtime
     * and store, and the store closes last because all of them use it.
     */
    suspend fun stop() {
        announcer?.stop()
        announcer = null
        sweeper?.stop()
        sweeper = null
        // Bound waiting on the runtime's coroutines so a hung relay subscription cannot stall
        // node shutdown.
        withTimeoutOrNull(10_000) { runtime?.stop() }
        runtime = null
        scope.cancel()
        // A close failure is swallowed so shutdown always completes and clears the field.
        runCatching { store?.close() }
        store = null
    }

    /**
     * Two hex digits per byte, high nibble first: "0a" gives 10; an odd trailing digit is dropped.
     */
    private fun String.hexToBytes(): ByteArray =
        ByteArray(length / 2) { i ->
            ((this[2 * i].digitToInt(16) shl 4) + this[2 * i + 1].digitToInt(16)).toByte()
        }
}
