package tools.relay.newlay.core

/**
 * A NIP-01 event. [rawJson] is the text the event arrived as (or was rendered to), sent to clients
 * verbatim when present.
 */
class Event(
    val id: EventId,
    val pubkey: PubKey,
    val createdAt: Long,
    val kind: Int,
    val tags: List<List<String>>,
    val content: String,
    val sig: ByteArray,
    val rawJson: String?,
) {
    /** The first value of the first tag named [name], or null. */
    fun firstTagValue(name: String): String? {
        for (t in tags) if (t.size >= 2 && t[0] == name) return t[1]
        return null
    }

    /** The `d` tag value of an addressable event; empty when absent. */
    val dTag: String get() = firstTagValue("d") ?: ""

    /** NIP-70: a `["-"]` tag marks the event as publishable only by its author. */
    val isProtected: Boolean get() = tags.any { it.size == 1 && it[0] == "-" }

    /** NIP-40 expiration (UNIX seconds), or null when absent or not a number. */
    val expiration: Long? get() = firstTagValue("expiration")?.toLongOrNull()

    override fun equals(other: Any?): Boolean = this === other || (other is Event && id == other.id)

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "Event(id=${id.hex}, kind=$kind)"
}
