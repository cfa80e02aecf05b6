package tools.relay.newlay.apphost

import kotlinx.coroutines.runBlocking

import tools.relay.newlay.core.Event
import tools.relay.newlay.policy.config.ConfigLoader
import tools.relay.newlay.policy.config.ConfigResult
import tools.relay.newlay.policy.config.RelayConfig
import tools.relay.newlay.server.AclPersistenceLmdb
import tools.relay.newlay.server.backup.BackupManifest
import tools.relay.newlay.server.backup.BackupReader
import tools.relay.newlay.server.backup.BackupWriter
import tools.relay.newlay.server.backup.PortableExporter
import tools.relay.newlay.server.backup.PortableRestorer
import tools.relay.newlay.server.backup.RawSnapshot
import tools.relay.newlay.server.backup.RestoreReport
import tools.relay.newlay.store.BackupFiles
import tools.relay.newlay.store.SearchConfig
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.blob.BlobDatabases
import tools.relay.newlay.store.group.GroupDatabases

/**
 * Backup and restore of the relay store. [prepare] parses the config and resolves the data paths;
 * the operations below take the already-resolved values.
 */
object BackupHost {

  /** A parsed config and its resolved data paths, ready for the operations below. */
  class Prepared(
    val config: RelayConfig,
    /** Non-fatal config warnings. */
    val warnings: List<String>,
    val dataDir: String,
    val dbPath: String,
    val blobDir: String,
    val identityKeyText: String?,
    val searchConfig: SearchConfig,
  )

  /**
   * Parse [configText], resolve the data paths and read the identity key file, if one is configured.
   * Throws [IllegalArgumentException] when the config is invalid.
   */
  fun prepare(configText: String): Prepared {
    val config =
      when (val r = ConfigLoader.parse(configText)) {
        is ConfigResult.Invalid -> throw IllegalArgumentException("invalid config: " + r.errors.joinToString("; "))
        is ConfigResult.Ok -> r
      }
    val dataDir = config.config.relay.dataDir.trimEnd(*charArrayOf())
    return Prepared(
      config = config.config,
      warnings = config.warnings,
      dataDir = dataDir,
      dbPath = dataDir,
      blobDir = config.config.blossom.dir ?: (dataDir + "/blobs"),
      identityKeyText = config.config.relay.identityKeyFile?.let { BackupFiles.readText(it) },
      searchConfig = SearchConfig(config.config.search.indexedKinds),
    )
  }

  /** Export this node's canonical store to [out] (see [PortableExporter]); throws if no store exists. */
  fun backupBlocking(
    configText: String,
    mapSizeBytes: Long,
    platform: String,
    out: BackupWriter,
    /** When true, write the raw [RawSnapshot] instead of the logical stream. Needs [tempDir]. */
    raw: Boolean = false,
    /** Directory for the raw-snapshot build; required when [raw], ignored otherwise. */
    tempDir: String? = null,
    onProgress: (String, Long, Long) -> Unit = { _, _, _ -> },
  ): BackupManifest {
    val prepared = prepare(configText)
    if (!BackupFiles.exists(prepared.dbPath)) {
      throw IllegalArgumentException("no relay data at ${prepared.dbPath}")
    }
    val store = Store.open(prepared.dbPath, mapSizeBytes = mapSizeBytes)
    return try {
      val acl = AclPersistenceLmdb(store)
      val blobs = BlobDatabases(store.env)
      val groups = GroupDatabases(store.env)
      val result =
        if (raw) {
          RawSnapshot.export(
            store,
            blobs,
            prepared.blobDir,
            configText,
            prepared.identityKeyText,
            tempDir = requireNotNull(tempDir) { "raw backup needs a tempDir" },
            platform = platform,
            out = out,
            onProgress = onProgress,
          )
        } else {
          PortableExporter(
            store,
            acl,
            blobs,
            prepared.blobDir,
            groups,
            configText,
            prepared.identityKeyText,
            platform,
          ).export(out, onProgress)
        }
      result
    } finally { store.close() }
  }

  /** Result of [restoreBlocking]: the report plus where any pre-existing store was parked. */
  class RestoreOutcome(val report: RestoreReport, val preRestoreDir: String?)

  /**
   * Restore the relay store at [dataDir] from [reader]. Restores into a sibling staging dir and only
   * swaps it in once the restore (and verification) succeeded, so a corrupt/incompatible file can
   * never clobber an existing store. Refuses when [dataDir] already has relay data and [force] is
   * false. The pre-existing store is MOVED aside to `<dataDir>.pre-restore-<ts>` — never deleted — so
   * rollback is possible; the relay must be stopped before calling this.
   */
  fun restoreBlocking(
    reader: BackupReader,
    dataDir: String,
    mapSizeBytes: Long,
    searchConfig: SearchConfig = SearchConfig(),
    /** True when the backup is a raw snapshot, false (default) for the logical/portable stream. */
    raw: Boolean = false,
    force: Boolean = false,
    verifier: ((Event) -> Boolean)? = null,
    onProgress: (String, Long, Long) -> Unit = { _, _, _ -> },
  ): RestoreOutcome {
    val target = dataDir.trimEnd(*charArrayOf())
    if (BackupFiles.listNames(target).isNotEmpty() && !force) {
      error(
        "$target/db already holds relay data — stop the relay and pass " +
          "force to replace it (the old data is parked as $target.pre-restore-<timestamp>, not deleted)"
      )
    }
    // Restore into a sibling staging dir; only swap it into place once the restore succeeded, so a
    // corrupt/incompatible backup can never clobber an existing store.
    val staging = "$target.restoring"
    BackupFiles.deleteRecursively(staging)
    val report =
      try {
        if (raw) {
          RawSnapshot.restore(reader, staging)
        } else {
          runBlocking {
            PortableRestorer.restore(reader, staging, mapSizeBytes, searchConfig, verifier, onProgress)
          }
        }
      } catch (e: Throwable) {
        BackupFiles.deleteRecursively(staging)
        throw e
      }
    var preRestoreDir: String? = null
    if (BackupFiles.exists(target)) {
      preRestoreDir = "$target.pre-restore-" + (wallclockMillis() / 1000)
      BackupFiles.atomicMove(target, preRestoreDir)
    }
    BackupFiles.atomicMove(staging, target)
    return RestoreOutcome(report, preRestoreDir)
  }
}
