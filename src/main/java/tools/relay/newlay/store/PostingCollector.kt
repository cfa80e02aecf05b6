package tools.relay.newlay.store

import kotlin.jvm.internal.Ref

// Posting collector: postings with a negative created-at are skipped. Each other posting is copied into a
// 40-byte entry whose first 8 bytes hold its created-at. Once `maxItems` entries are held, `tooBig` is set
// and the scan is stopped.
internal class PostingCollector(
    private val out: ArrayList<ByteArray>,
    private val maxItems: Int,
    private val tooBig: Ref.BooleanRef,
) : (ByteArray) -> Boolean {
    override fun invoke(posting: ByteArray): Boolean {
        val createdAt = Posting.createdAt(posting)
        if (createdAt < 0) return true
        // Checked before adding, so tooBig is set only when a further non-negative posting arrives
        // after the cap is reached.
        if (out.size >= maxItems) {
            tooBig.element = true
            return false
        }
        val owned = ByteArray(40)
        putU64(owned, 0, createdAt.toULong())
        // Copies bytes 8 to 39; a posting shorter than 40 bytes makes this throw.
        posting.copyInto(owned, 8, 8, 40)
        out.add(owned)
        return true
    }
}
