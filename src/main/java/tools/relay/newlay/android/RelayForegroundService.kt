/*
 * Runs the relay engine inside a foreground service and keeps a shared, thread-visible status that
 * the activity and the notification read. A start intent enters the foreground, then hands config
 * loading and engine startup to a background thread. That thread publishes RUNNING only if no stop
 * arrived in the meantime. A stop or timeout ends the service, and onDestroy clears the engine
 * handles under the lock and tears them down on another thread. All phase changes go through
 * publish while holding the companion lock, so the locked phase and the volatile copies stay in
 * step, and the companion's handles let restartCoordinator swap the coordinator in place.
 */
package tools.relay.newlay.android

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.File
import tools.relay.newlay.apphost.CordnHost
import tools.relay.newlay.apphost.KtorMirrorFetcher
import tools.relay.newlay.apphost.SpiderController
import tools.relay.newlay.apphost.SpiderStatusContributor
import tools.relay.newlay.apphost.stopBlocking
import tools.relay.newlay.policy.config.ConfigLoader
import tools.relay.newlay.server.RelayNode
import tools.relay.newlay.server.resolvedPortBlocking
import tools.relay.newlay.spider.SpiderService

/**
 * The relay engine, hosted in a foreground service so it keeps running when the
 * app is backgrounded.
 *
 * Any start intent starts the engine from `filesDir/newlay.toml`; `ACTION_STOP` or a
 * foreground-service timeout ([Service.onTimeout]) calls [stopSelf], and [onDestroy]
 * tears the engine down.
 */
class RelayForegroundService : Service() {
    /**
     * Start and stop run on worker threads, so they use this main-looper handler to post
     * notification updates and stopSelf back onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * This runnable reschedules itself every REFRESH_MILLIS while the phase is RUNNING. After the
     * phase leaves RUNNING it stops posting itself, and onDestroy also removes any pending run.
     */
    private val refresh =
        object : Runnable {
            override fun run() {
                // The phase is read through the unlocked volatile copy, so a single stale tick at
                // most posts one extra notification before the chain ends.
                if (phase !=
                    RelayPhase
                        .RUNNING
                ) {
                    return
                }
                notifyStatus()
                mainHandler.postDelayed(this, REFRESH_MILLIS)
            }
        }

    override fun onCreate() {
        super.onCreate()
        // A quiet channel for the ongoing relay status; IMPORTANCE_LOW shows in the shade
        // without a sound or heads-up.
        val channel =
            NotificationChannel(CHANNEL_ID, "Relay status", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Ongoing status of the newlay relay"
        notificationManager().createNotificationChannel(channel)
    }

    /**
     * A null intent also takes the start branch. That is what happens when START_STICKY makes the
     * system recreate the service, so the relay comes back after the process is killed.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int =
        when (intent?.action) {
            ACTION_STOP -> {
                // Stop intentionally: halt the engine and end the service so the
                // notification is removed and the relay port is freed.
                stopSelf()
                // START_NOT_STICKY stops the system from recreating a service that was stopped on
                // purpose.
                START_NOT_STICKY
            }

            else -> {
                // The service enters the foreground before any engine work, because the later work
                // runs on a thread and could take a while.
                startInForeground()
                startEngineIfNeeded()
                START_STICKY
            }
        }

    /**
     * The refresh is removed first, so no status notification is posted while the engine is being
     * cleared.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacks(refresh)
        stopEngine()
        super.onDestroy()
    }

    /**
     * Called when the foreground service reaches its time limit; ends the service,
     * and [onDestroy] performs the engine teardown.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Validate `filesDir/newlay.toml` and start the relay, off the main thread. A valid
     * config starts the node and the mirror fetcher and publishes RUNNING (plus any
     * warnings); an invalid one never starts the relay and publishes ERROR.
     */
    private fun startEngineIfNeeded() {
        // Refuse to start while a backup/restore is in progress; starting again works
        // once it finishes.
        if (BackupService.phase !=
            BackupPhase
                .IDLE
        ) {
            // Only the errors argument is given, so publish keeps the current phase and address
            // through its defaults.
            synchronized(lock) {
                publish(errors = listOf("backup/restore in progress; start the relay when it finishes"))
            }
            return
        }
        // The check and the switch to STARTING happen together under the lock. A second start
        // intent arriving during startup therefore sees STARTING and returns instead of launching
        // another thread.
        synchronized(lock) {
            when (phaseLocked) {
                RelayPhase.STARTING, RelayPhase.RUNNING -> return
                RelayPhase.STOPPING -> {
                    // A previous stop is still tearing down; publishing STARTING here would be
                    // clobbered to STOPPED when that teardown finishes. Tell the user to retry.
                    publish(errors = listOf("previous instance still stopping; try again"))
                    return
                }
                RelayPhase.STOPPED, RelayPhase.ERROR -> {
                    // A fresh start clears any earlier explicit-stop so this engine isn't aborted.
                    stopRequested = false
                    publish(RelayPhase.STARTING, null, emptyList())
                }
            }
        }
        val configFile = File(filesDir, "newlay.toml")
        val dataDir = File(filesDir, DATA_DIR_NAME)
        // Config I/O, key creation and the blocking port lookup all run on this thread, never on
        // the main thread.
        Thread({
            try {
                startEngine(configFile, dataDir)
            } catch (e: Exception) {
                // Any exception that startEngine does not catch itself still ends in ERROR and
                // stopSelf through fail.
                fail(listOf("unexpected failure: ${e.message}"))
            }
        }, "newlay-start").start()
    }

    /** Validate the config, finish materializing its hosted cordn key, start the relay + fetcher, and go RUNNING. */
    private fun startEngine(
        configFile: File,
        dataDir: File,
    ) {
        // Hydrate defaults first and point the config at the app-owned cordn key file;
        // the config is rewritten only when that changed it.
        val originalToml = if (configFile.isFile) configFile.readText() else null
        val cordnKey = File(dataDir, "cordn.key")
        val toml =
            ConfigBootstrap.withCordnKeyFile(
                ConfigBootstrap.loadOrCreate(originalToml, dataDir.absolutePath),
                cordnKey.absolutePath,
            )
        // When the file was missing, originalToml is null, so any generated toml differs from it
        // and gets written.
        if (toml != originalToml) configFile.writeText(toml)
        // If cordn is enabled and not hand-managed, make sure this device's key exists.
        val cordnBlock = ConfigBootstrap.cordnBlock(toml)
        // The key is only ensured when a cordn block exists, is enabled, and the toml is not
        // hand-managed. A failure here aborts the start before any node or fetcher is created.
        if (cordnBlock != null && cordnBlock.enabled && !ConfigBootstrap.cordnHandManaged(toml)) {
            try {
                CordnKey.ensure(cordnKey)
            } catch (e: Exception) {
                fail(listOf("cannot create the cordn coordinator key: ${e.message}"))
                return
            }
        }
        // Load and validate the config. The status contributor reads the spider and the
        // show-relays flag, both filled in once the node is running.
        var selfSpider: SpiderService? = null
        // The contributor's lambdas capture these local vars, so it reads their latest values
        // later, after the spider callback and the showRelays line below have set them.
        var showRelays = false
        val contributor = SpiderStatusContributor({ selfSpider }, { showRelays })
        val fetcher = KtorMirrorFetcher()
        val loaded =
            RelayNode.load(
                toml,
                mirrorFetcher = fetcher,
                storeMapSizeBytes = 4_294_967_296L,
                statusContributor = contributor,
            )
        // On an invalid config, release the fetcher this start created.
        if (loaded is RelayNode.LoadResult.Invalid) {
            fetcher.close()
            fail(loaded.errors)
            return
        }
        // LoadResult is assumed to be either Invalid or Ok. Invalid returned above, so this cast
        // smart-casts loaded for the lines that follow.
        loaded as RelayNode.LoadResult.Ok
        val node = loaded.node
        // Start the listener, then read the port it actually bound.
        val port: Int
        // If start or the port lookup throws, the partly started node is stopped and this start's
        // fetcher is closed before reporting ERROR.
        try {
            node.start()
            port = node.resolvedPortBlocking()
        } catch (e: Exception) {
            node.stop()
            fetcher.close()
            fail(listOf("failed to start listener: ${e.message}"))
            return
        }
        showRelays = node.config.status.showRelays
        val warnings = loaded.warnings.toMutableList()
        // If this relay runs the coordinator, host it in-process on the bound port. A failure
        // to start the coordinator leaves the relay running without it and adds a warning.
        val cordnHost =
            if (node.config.cordn.runsCoordinator) {
                // The host is given a reader that loads a file by path, and it starts on the port
                // the listener actually bound.
                val host = CordnHost(node, { path -> File(path).readText() })
                try {
                    host.start(port)
                    host
                } catch (e: Exception) {
                    // Teardown of the failed host is wrapped in runCatching so that its own error
                    // cannot replace the warning being recorded.
                    runCatching { host.stopBlocking() }
                    warnings.add("cordn coordinator did not start: ${e.message}")
                    null
                }
            } else {
                null
            }
        // The controller reports its spider through this callback into selfSpider, which the
        // status contributor then reads.
        val spider = SpiderController(node, node.config.log.spiderStatusIntervalSecs, { selfSpider = it })
        // Publish under the lock, but bail out if an ACTION_STOP fired while we were starting:
        // otherwise this resurrects RUNNING with a live node nobody is tracking (an unstoppable
        // engine). The stopRequested check + handoff is atomic under `lock`, matching stopEngine.
        var abort = false
        synchronized(lock) {
            if (stopRequested) {
                abort = true
            } else {
                // Qualified names are needed because the local vals node and spider shadow the
                // companion fields.
                RelayForegroundService.node = node
                RelayForegroundService.spider = spider
                mirror = fetcher
                RelayForegroundService.cordn = cordnHost
                cordnPort = port
                coordinatorVolatile = cordnHost?.coordinatorPubkeyHex
                publish(RelayPhase.RUNNING, StatusFormat.listeningAddress(node.listenHost, port), warnings)
            }
        }
        // When aborting, these objects were never stored in the companion, so this thread is the
        // only owner left to release them.
        if (abort) {
            // The stop already flipped the phase to STOPPING and handed us no node, so it
            // won't stop these; dispose them here. Teardown order matches stopEngine.
            runCatching { cordnHost?.let { it.stopBlocking() } }
            node.stop()
            fetcher.close()
            // The stop saw STARTING and published STOPPING, so this finishes the sequence with
            // STOPPED. Address and errors keep their values through the defaults.
            synchronized(lock) { publish(RelayPhase.STOPPED) }
            return
        }
        // The spider starts only after a successful handoff, so an aborted start never starts it.
        spider.start()
        // One notification is posted immediately, and the refresh loop then takes over every 30
        // seconds.
        mainHandler.post {
            notifyStatus()
            mainHandler.postDelayed(refresh, REFRESH_MILLIS)
        }
    }

    /** Publish ERROR and end the service. */
    private fun fail(errors: List<String>) {
        // After ERROR, stopSelf leads to onDestroy and stopEngine. There the node is null and the
        // phase is not STARTING, so ERROR and its messages stay visible rather than being
        // overwritten by STOPPING.
        synchronized(lock) { publish(RelayPhase.ERROR, null, errors) }
        mainHandler.post {
            stopSelf()
        }
    }

    /**
     * Clear the engine handles under the lock, then tear the relay down and release
     * the mirror fetcher on a background thread. Phase goes STOPPING then STOPPED;
     * nothing is torn down when no node exists.
     */
    private fun stopEngine() {
        var teardownCordn: CordnHost? = null
        val state =
            synchronized(lock) {
                // Mark an explicit stop so an in-flight startEngine that hasn't published RUNNING
                // yet aborts on its publish instead of resurrecting this engine. Set unconditionally
                // (even with no engine yet): it's the not-yet-bound start's only stop signal.
                stopRequested = true
                // All handles are captured and nulled in one locked step, so a second stopEngine
                // call or restartCoordinator sees no engine.
                val captured = Triple(node, spider, mirror)
                teardownCordn = cordn
                node = null
                spider = null
                mirror = null
                cordn = null
                coordinatorVolatile = null
                // For example, a stop during STARTING publishes STOPPING even with no node yet,
                // and the aborting start later publishes STOPPED. A stop in STOPPED or ERROR
                // changes nothing.
                if (captured.first != null || phaseLocked == RelayPhase.STARTING) {
                    publish(RelayPhase.STOPPING, null)
                }
                captured
            }
        val threadCordn = teardownCordn
        val (eng, selfSpider, fetcher) = state
        // With no node, no teardown thread is started. Any in-flight start cleans up after itself
        // through its abort path.
        eng ?: return
        val t =
            Thread({
                try {
                    // Stop the coordinator and the spider before the node, then release the fetcher.
                    runCatching { threadCordn?.let { it.stopBlocking() } }
                    runCatching { selfSpider?.let { it.stopBlocking() } }
                    eng.stop()
                    runCatching { fetcher?.close() }
                } finally {
                    // STOPPED is published in finally, so the phase still leaves STOPPING even if
                    // eng.stop throws. Without this, later starts would be refused.
                    synchronized(lock) { publish(RelayPhase.STOPPED) }
                }
            }, "newlay-stop")
        t.start()
    }

    private fun startInForeground() {
        val notification = buildNotification()
        // From API 34, startForeground needs an explicit service type. Older releases use the
        // overload that takes no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun notifyStatus() {
        notificationManager().notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * The ongoing foreground-service notification: the relay status in-shade, a Stop
     * control, and a tap-to-open-the-app content intent.
     */
    private fun buildNotification(): Notification {
        val context = this
        val openApp =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
        // A request code different from openApp's keeps the two PendingIntents distinct.
        val stop =
            PendingIntent.getService(
                context,
                1,
                Intent(context, RelayForegroundService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
        return Notification
            .Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_relay)
            .setContentTitle("newlay relay")
            .setContentText(StatusFormat.notificationText(address, eventsStored()))
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(
                Notification.Action
                    .Builder(
                        Icon.createWithResource(context, android.R.drawable.ic_media_pause),
                        "Stop",
                        stop,
                    ).build(),
            ).build()
    }

    private fun notificationManager(): NotificationManager = getSystemService(NotificationManager::class.java)!!

    companion object {
        private const val CHANNEL_ID = "newlay.relay"
        private const val NOTIFICATION_ID = 1
        private const val START_ALARM_REQUEST = 10

        /** Public key of the current service-owned coordinator, or null when none runs. */
        val coordinatorPubkeyHex: String?
            get() = coordinatorVolatile

        const val ACTION_STOP = "tools.relay.newlay.android.action.STOP"

        /** Data directory under `filesDir`. */
        const val DATA_DIR_NAME = "newlay"

        // How often the notification is refreshed while RUNNING.
        private const val REFRESH_MILLIS = 30_000L
        // This lock guards phaseLocked and the engine handles. publish is only ever called while
        // holding it.
        private val lock = Any()
        // phaseLocked is the value used for locked check-then-act decisions. The volatile copies
        // below are for readers that do not take the lock.
        private var phaseLocked = RelayPhase.STOPPED

        @Volatile
        private var phaseVolatile = RelayPhase.STOPPED

        @Volatile
        private var addressVolatile: String? = null

        @Volatile
        private var errorsVolatile: List<String> = emptyList()

        // Live engine handles; touched only under `lock`.
        private var node: RelayNode? = null
        private var spider: SpiderController? = null
        private var mirror: KtorMirrorFetcher? = null
        private var cordn: CordnHost? = null
        private var cordnPort: Int = 0
        // Set by a stop, cleared by a fresh start; an in-flight start checks it before going RUNNING.
        private var stopRequested = false

        @Volatile
        private var coordinatorVolatile: String? = null
        // This lock serializes restartCoordinator calls, so two swaps can never interleave. It is
        // always taken before lock, never inside it.
        private val restartLock = Any()

        /** Schedule a start of this service through an alarm with a fixed early trigger time. */
        fun scheduleStart(context: Context) {
            val pending =
                PendingIntent.getForegroundService(
                    context,
                    START_ALARM_REQUEST,
                    Intent(context, RelayForegroundService::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            val alarm = context.getSystemService(ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP measures wall-clock milliseconds since the epoch, so a trigger time of
            // 1_000 is already past and the alarm fires as soon as it is set.
            alarm.set(AlarmManager.RTC_WAKEUP, 1_000L, pending)
        }

        /**
         * Replace the running coordinator with one built from the cordn block of [toml].
         * Returns NOT_RUNNING without a running relay and coordinator, and
         * NEEDS_RELAY_RESTART when the config doesn't parse or changes more than the
         * app-owned cordn fields.
         */
        fun restartCoordinator(toml: String): CoordinatorRestart =
            synchronized(restartLock) {
                // The node, coordinator and port are read together under lock, and only while
                // RUNNING. The blocking stop and start below then run outside lock.
                val host =
                    synchronized(lock) {
                        if (phaseLocked !=
                            RelayPhase
                                .RUNNING
                        ) {
                            return@synchronized null
                        }
                        Triple(node, cordn, cordnPort)
                    }
                val node = host?.first
                val coordinator = host?.second
                val port = host?.third ?: 0
                if (node == null) {
                    return@synchronized CoordinatorRestart.NOT_RUNNING
                } else if (coordinator == null) {
                    return@synchronized CoordinatorRestart.NOT_RUNNING
                }
                // A toml that does not parse into an Ok result returns NEEDS_RELAY_RESTART, and
                // the running coordinator is left untouched.
                val newConfig =
                    (ConfigLoader.parse(toml) as? tools.relay.newlay.policy.config.ConfigResult.Ok)
                        ?.config
                        ?.cordn ?: return@synchronized CoordinatorRestart.NEEDS_RELAY_RESTART
                // relays and the profile fields are taken from the running block; any other
                // cordn difference needs a relay restart.
                val currentCordn = node.config.cordn
                // For example, a new block that differs only in relays or profile fields becomes
                // equal to currentCordn after this copy and is restarted in place. A difference in
                // any other field makes them unequal.
                val appOwned =
                    newConfig.copy(
                        relays = currentCordn.relays,
                        profileName = currentCordn.profileName,
                        profileAbout = currentCordn.profileAbout,
                        profilePicture = currentCordn.profilePicture,
                    )
                if (appOwned != currentCordn) return@synchronized CoordinatorRestart.NEEDS_RELAY_RESTART
                coordinator.stopBlocking()
                synchronized(lock) {
                    // The identity check leaves the field alone if a concurrent stopEngine already
                    // took and cleared this host.
                    if (cordn === coordinator) {
                        cordn = null
                        coordinatorVolatile = null
                    }
                }
                val replacement = CordnHost(node, { File(it).readText() }, newConfig)
                try {
                    // If the replacement fails to start, it is stopped and the exception reaches
                    // the caller. cordn stays null, so coordinatorPubkeyHex reads null.
                    replacement.start(port)
                } catch (e: Exception) {
                    runCatching { replacement.stopBlocking() }
                    throw e
                }
                val installed =
                    synchronized(lock) {
                        // The replacement is installed only if the same node is still RUNNING.
                        // Otherwise it is stopped here, and RESTARTED is still returned.
                        if (Companion.node === node && phaseLocked == RelayPhase.RUNNING) {
                            cordn = replacement
                            coordinatorVolatile = replacement.coordinatorPubkeyHex
                            true
                        } else false
                    }
                if (!installed) replacement.stopBlocking()
                return@synchronized CoordinatorRestart.RESTARTED
            }

        /** The current phase, for [MainActivity] to reflect. */
        val phase: RelayPhase get() = phaseVolatile

        /** The listen address published when the relay last went RUNNING, or null. */
        val address: String?
            get() = addressVolatile

        /** The errors or warnings published with the current phase. */
        val errors: List<String>
            get() = errorsVolatile

        /** Events committed so far, or null when no relay is running. */
        fun eventsStored(): Long? {
            // The node is captured under the lock, and stats is called outside it, so store access
            // never holds the lock.
            val running =
                synchronized(lock) {
                    if (node == null || phaseLocked != RelayPhase.RUNNING) null else node
                }
            val stats = running?.store?.stats()
            return stats?.eventsStored
        }

        /** The ONLY phase writer: field first (snapshot readers), then volatile (unlocked readers). */
        private fun publish(
            phase: RelayPhase = phaseLocked,
            address: String? = addressVolatile,
            errors: List<String> = errorsVolatile,
        ) {
            // phaseLocked is written before the volatile copies, and every default argument takes
            // the current value, so callers can change just one field.
            phaseLocked = phase
            phaseVolatile = phase
            addressVolatile = address
            errorsVolatile = errors
        }
    }
}
