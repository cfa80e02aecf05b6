package tools.relay.newlay.store.group

import tools.relay.newlay.core.PubKey

/**
 * One group's extension state, stored via [GroupExtCodec].
 *
 * - [createdBy] — the group creator's pubkey.
 * - [channelType] — a string tag, stored verbatim and never interpreted here.
 * - [ttlSeconds] — non-null ⇒ the group is ephemeral.
 * - [ttlDeadlineSecs] — optional deadline in unix seconds.
 * - [archivedAtSecs] — non-null ⇒ the group is archived, at that time in unix seconds.
 */
data class GroupExtRecord(
    val createdBy: PubKey,
    val channelType: String,
    val ttlSeconds: Int?,
    val ttlDeadlineSecs: Long?,
    val archivedAtSecs: Long?,
) {
    /** True once the group has an archive time. */
    val archived: Boolean get() = archivedAtSecs != null

    /** True for an ephemeral group. */
    val ephemeral: Boolean get() = ttlSeconds != null
}
