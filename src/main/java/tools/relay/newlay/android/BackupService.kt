/*
 * Runs one backup or restore of the relay's data on a worker thread while the service stays in the
 * foreground with an ongoing notification. onStartCommand checks the request, then claims the job
 * slot under a shared lock and starts a thread that calls runBackup or runRestore. Both stream a
 * zip archive through the chosen Uri and report progress into volatile fields. The job ends with
 * publishDone, which puts the phase back to IDLE, and the worker then posts stopSelf to the main
 * thread.
 */
package tools.relay.newlay.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import java.io.File

import tools.relay.newlay.apphost.BackupHost
import tools.relay.newlay.apphost.ZipBackupReader
import tools.relay.newlay.apphost.ZipBackupWriter

/**
 * Runs one backup or restore job in the background as a foreground
 * Service with an ongoing notification.
 *
 * Which job this runs is carried by the Intent's action
 * ([ACTION_BACKUP] or [ACTION_RESTORE]); the archive's Uri comes from
 * [Intent.getData].
 */
class BackupService : Service() {
    /**
     * Lets the worker thread hand stopSelf back to the main thread once a job ends.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before startInForeground builds its notification with
        // CHANNEL_ID.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Backup & restore",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Progress of newlay backup/restore jobs" }
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before any early return, so every start command puts the service in the
        // foreground, even one that is rejected.
        startInForeground()

        val action = intent?.action
        val uri = intent?.data
        // A null intent, an unknown action or a missing Uri lands here.
        if ((action != ACTION_BACKUP && action != ACTION_RESTORE) || uri == null) {
            // A running job's worker stops the service itself when it finishes.
            if (phaseVolatile == BackupPhase.IDLE) stopSelf()
            return START_NOT_STICKY
        }

        // The lock makes the idle check and the phase change one atomic step, so two start
        // commands can't both begin a job.
        synchronized(lock) {
            if (phaseVolatile != BackupPhase.IDLE) {
                lastResultVolatile = "a backup job is already running"
                // The running job's worker stops the service when it finishes.
                return START_NOT_STICKY
            }
            // A relay in any phase other than STOPPED refuses the job and records why in
            // lastResult.
            if (RelayForegroundService.phase != RelayPhase.STOPPED) {
                lastResultVolatile =
                    "stop the relay first — backup needs exclusive access to the data"
                stopSelf()
                return START_NOT_STICKY
            }
            // The phase is set before the thread starts, so a start command that comes in
            // meanwhile already sees the service as busy.
            phaseVolatile = if (action == ACTION_BACKUP) BackupPhase.BACKING_UP else BackupPhase.RESTORING
            progressVolatile = "starting…"
        }

        // Any Throwable becomes a "backup failed: …" or "restore failed: …" result. The finally
        // block stops the service on success and on failure alike.
        Thread(
            {
                try {
                    if (action == ACTION_BACKUP) runBackup(uri) else runRestore(uri)
                } catch (t: Throwable) {
                    val verb = if (action == ACTION_BACKUP) "backup" else "restore"
                    publishDone("$verb failed: ${t.message}")
                } finally {
                    mainHandler.post { stopSelf() }
                }
            },
            "newlay-backup"
        ).start()
        return START_NOT_STICKY
    }

    /**
     * Makes sure a config exists before backing up, and rewrites newlay.toml only when
     * loadOrCreate changed the text.
     */
    private fun runBackup(uri: Uri) {
        val configFile = File(filesDir, "newlay.toml")
        val appDataDir = File(filesDir, "newlay")
        val existing = if (configFile.isFile) configFile.readText() else null
        val configText = ConfigBootstrap.loadOrCreate(existing, appDataDir.absolutePath)
        if (configText != existing) configFile.writeText(configText)

        val outStream = contentResolver.openOutputStream(uri, "w")
            ?: throw IllegalStateException("cannot open the chosen destination")
        // use closes the writer, and with it the output stream, even when backupBlocking throws.
        val manifest = ZipBackupWriter(outStream).use { writer ->
            BackupHost.backupBlocking(
                configText,
                4_294_967_296L, // 4 GiB
                "android",
                writer,
                onProgress = { phase, done, total -> progress(phase, done, total) },
            )
        }
        publishDone(
            "backup complete: ${manifest.eventCount} events, ${manifest.blobCount} blobs" +
                if (manifest.hasIdentityKey) ", identity key included" else ""
        )
    }

    /**
     * Restores into the data directory with force set. The config is rebuilt afterward, because
     * the archive may or may not carry one.
     */
    private fun runRestore(uri: Uri) {
        val configFile = File(filesDir, "newlay.toml")
        val appDataDir = File(filesDir, "newlay")
        val inStream = contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("cannot open the chosen archive")
        val outcome = ZipBackupReader(inStream).use { reader ->
            BackupHost.restoreBlocking(
                reader = reader,
                dataDir = appDataDir.absolutePath,
                mapSizeBytes = 4_294_967_296L, // 4 GiB
                force = true,
                onProgress = { phase, done, total -> progress(phase, done, total) },
            )
        }
        val report = outcome.report
        // Preference order: the archive's own bundled config, then
        // whatever config the app already had, then a fresh
        // ConfigBootstrap default if neither exists.
        val sourceConfigText = report.configText
            ?: if (configFile.isFile) configFile.readText() else null
        var configText = ConfigBootstrap.loadOrCreate(sourceConfigText, appDataDir.absolutePath)
        // If the archive carried an identity key, persist it to its own
        // file and point the config at it.
        report.identityKeyText?.let { keyText ->
            val keyFile = File(appDataDir, "identity.key")
            keyFile.writeText(keyText)
            configText = ConfigBootstrap.withIdentityKeyFile(configText, keyFile.absolutePath)
        }
        // The config is always written here, even when it is unchanged, so it matches the restored
        // data and any key path.
        configFile.writeText(configText)
        publishDone(
            "restore complete: ${report.stored} events, ${report.blobFiles} blobs" +
                (outcome.preRestoreDir?.let { "; old data parked at ${File(it).name}" } ?: "")
        )
    }

    /**
     * Called from the worker thread without the lock, which the volatile write allows. For
     * example, phase "events", done 10 and total 40 give "events 10/40"; a total of 0 gives
     * "events 10".
     */
    private fun progress(phase: String, done: Long, total: Long) {
        progressVolatile = if (total > 0) "$phase $done/$total" else "$phase $done"
    }

    /**
     * Sets all three fields together under the lock, so a new job can't start between the phase
     * reset and the result.
     */
    private fun publishDone(result: String) {
        synchronized(lock) {
            phaseVolatile = BackupPhase.IDLE
            progressVolatile = null
            lastResultVolatile = result
        }
    }

    private fun startInForeground() {
        val contentIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("newlay backup")
            .setContentText("working…")
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build()
        // The overload that takes a foreground service type exists from API 29 on; older devices
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * The service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_BACKUP = "tools.relay.newlay.android.action.BACKUP"
        const val ACTION_RESTORE = "tools.relay.newlay.android.action.RESTORE"

        private const val NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "newlay.backup"

        // Process-wide job state; `phaseVolatile` also serves as the
        // mutual-exclusion check that keeps a second job from starting
        // while one is already running.
        @Volatile
        private var phaseVolatile: BackupPhase = BackupPhase.IDLE

        @Volatile
        private var progressVolatile: String? = null

        @Volatile
        private var lastResultVolatile: String? = null

        private val lock = Any()

        /**
         * Read-only views for other classes to poll the job's state. The fields behind them change
         * only inside this class.
         */
        val phase: BackupPhase get() = phaseVolatile
        val progress: String? get() = progressVolatile
        val lastResult: String? get() = lastResultVolatile
    }
}
