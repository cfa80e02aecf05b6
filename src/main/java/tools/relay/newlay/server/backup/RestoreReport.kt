/*
 * Holds the counters and recovered config and key texts that a restore fills in as it reads
 * entries, and summary() renders them as a single line of space-separated key=value pairs.
 */
package tools.relay.newlay.server.backup

/** Counters and texts collected during a restore. */
class RestoreReport(
    var stored: Long = 0,
    var duplicates: Long = 0,
    var deleted: Long = 0,
    var superseded: Long = 0,
    var expired: Long = 0,
    var malformed: Long = 0,
    var tombstones: Long = 0,
    var aclMutations: Long = 0,
    var invites: Long = 0,
    var blobRows: Long = 0,
    var blobFiles: Long = 0,
    var blobShaMismatches: Long = 0,
    var configText: String? = null,
    var identityKeyText: String? = null,
    val warnings: MutableList<String> = ArrayList(),
) {
    /**
     * Only the number of warnings is included here; the warning messages themselves stay in the
     * list.
     */
    fun summary(): String = buildString {
        append("stored=").append(stored)
        append(" duplicates=").append(duplicates)
        append(" superseded=").append(superseded)
        append(" deleted=").append(deleted)
        append(" expired=").append(expired)
        append(" malformed=").append(malformed)
        append(" tombstones=").append(tombstones)
        append("").append(aclMutations)
        append(" invites=").append(invites)
        append(" blobRows=").append(blobRows)
        append(" blobFiles=").append(blobFiles)
        append(" blobShaMismatches=").append(blobShaMismatches)
        append(" warnings=").append(warnings.size)
    }
}
