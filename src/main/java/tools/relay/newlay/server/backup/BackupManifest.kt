package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The `manifest.json` of a backup. It is the backup's versioning + sanity anchor: [decode] refuses any manifest whose
 * `format` != [FORMAT], and refuses one whose [formatVersion] is newer than this binary understands ([FORMAT_VERSION]).
 */
@Serializable
data class BackupManifest(
    val format: String = FORMAT,
    val formatVersion: Int = FORMAT_VERSION,
    val kind: String,
    val newlayVersion: String,
    val platform: String,
    val createdAtEpochSec: Long,
    val eventCount: Long = 0,
    val tombstoneCount: Long = 0,
    val blobCount: Long = 0,
    val blobBytes: Long = 0,
    val tokenizerVersion: Int = 0,
    val eventRecordVersion: Int = 0,
    val hasConfig: Boolean = false,
    val hasIdentityKey: Boolean = false,
) {
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        const val FORMAT = "newlay-backup"
        const val FORMAT_VERSION = 1

        internal val json = Json {
            ignoreUnknownKeys = true  // unknown fields are skipped; we only read what we know
            // Writing defaults means every manifest states format and formatVersion explicitly, so
            // the checks in decode still work if a later binary changes the defaults.
            encodeDefaults = true
        }

        /**
         * Parse + validate a manifest. Throws [BackupFormatException] with a clear message when this isn't a newlay backup
         * or was written by a newer format than this binary understands.
         */
        fun decode(text: String): BackupManifest {
            // Any decode failure, whether malformed JSON or a missing required field such as kind
            // or createdAtEpochSec, is rethrown as BackupFormatException, so callers only have to
            // handle one exception type.
            val m = try {
                json.decodeFromString(serializer(), text)
            } catch (e: Exception) {
                throw BackupFormatException("not a newlay backup: bad manifest.json (${e.message})")
            }
            // A manifest with no format key defaults to FORMAT and passes this check.
            if (m.format != FORMAT) {
                throw BackupFormatException("not a newlay backup (format '${m.format}')")
            }
            // Older and equal versions pass; only a newer version is refused. A manifest with
            // formatVersion 2 read by this v1 binary throws.
            if (m.formatVersion > FORMAT_VERSION) {
                throw BackupFormatException(
                    "backup format v${m.formatVersion} is newer than this binary understands (v$FORMAT_VERSION) — " +
                        "restore with newlay ${m.newlayVersion} or later"
                )
            }
            return m
        }
    }
}
