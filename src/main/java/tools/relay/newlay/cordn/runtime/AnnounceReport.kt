package tools.relay.newlay.cordn.runtime

/**
 * Outcome of one announcement round: per-kind verdicts from our own relays and
 * per-URL verdicts from known relays, where `ok` means accepted.
 */
class AnnounceReport(
    val createdAt: Long,
    /** Per-kind verdict from our own relays. */
    val local: Map<Int, String>,
    /** Per-URL verdict from known relays; may be empty. */
    val relays: Map<String, String>,
) {
    /**
     * Only an exact "ok" counts, and a kind with no entry is not accepted.
     */
    fun localAccepted(kind: Int): Boolean = local[kind] == "ok"
    fun relayAccepted(url: String): Boolean = relays[url] == "ok"
    /** Known relays whose verdict is not `ok`. */
    val failedRelays: List<String> get() = relays.filterValues { it != "ok" }.keys.toList()

    /**
     * For example, "cordn announce: created_at=5 local[0=ok, 10002=ok]" is produced, with the
     * relays section left out when that map is empty.
     */
    fun summary(): String = buildString {
        append("cordn announce: created_at=").append(createdAt)
        append(" local[").append(local.entries.joinToString { "${it.key}=${it.value}" }).append(']')
        if (relays.isNotEmpty()) {
            append(" relays[").append(relays.entries.joinToString { "${it.key}=${it.value}" }).append(']')
        }
    }
}
