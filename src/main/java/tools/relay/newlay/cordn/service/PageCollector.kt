package tools.relay.newlay.cordn.service

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Byte-aware page collector: pulls rows in chunks, stopping at the row limit or the
 * byte budget. Each item is charged the JSON-encoded byte size plus one (for the line
 * separator) without ever retaining the encoded bytes.
 */
internal class PageCollector<T>(private val limit: Int) {
    /**
     * Long, so summed charges can't overflow; bytes and items persist across collect calls and
     * share one budget.
     */
    private var bytes = 0L
    val items = ArrayList<JsonObject>()

    val isFull: Boolean get() = items.size >= limit

    suspend fun collect(
        initialAfterSequence: Long?,
        fetchPage: suspend (after: Long?, limit: Int) -> List<T>,
        cursorOf: (T) -> Long?,
        toWire: (T) -> JsonObject,
    ): Result<T> {
        var cursor = initialAfterSequence
        var chunk = FIRST_CHUNK
        // One row past the remaining room, so a full page can tell whether more remain.
        var request = minOf(chunk, limit - items.size + 1)
        // This local `items` shadows the property; `this.items` is the page being built.
        var items = fetchPage(cursor, request)
        var last: T? = null
        while (true) {
            for (item in items) {
                // The extra row requested proves more remain; it is neither mapped nor added.
                if (isFull) return Result(last = last, hasMore = true)
                val json = toWire(item)
                // Example: {"a":1} encodes to 7 bytes and is charged 8.
                val charges = Json.encodeToString(JsonObject.serializer(), json).encodeToByteArray().size + 1
                // The first item is always accepted even above the byte budget, so one oversized
                // row can't stall paging.
                if (this.items.isNotEmpty() && bytes + charges > CoordinatorLimits.COORDINATOR_PAGE_MAX_BYTES) {
                    // `last` is the last accepted row, so the next page resumes right after it.
                    return Result(last = last, hasMore = true)
                }
                this.items += json
                bytes += charges
                last = item
            }
            // A short read means the source is exhausted.
            if (items.size < request) return Result(last = last, hasMore = false)
            // Every row in the chunk was accepted here, so the next read starts after the final
            // one.
            cursor = cursorOf(items.last())
            // Chunk sizes run 16, 32, 64, 128, 256, 256, ...
            chunk = minOf(chunk * 2, MAX_CHUNK)
            request = minOf(chunk, limit - this.items.size + 1)
            items = fetchPage(cursor, request)
        }
    }

    /**
     * `last` is null when nothing was accepted.
     */
    class Result<T>(
        val last: T?,
        val hasMore: Boolean,
    )

    private companion object {
        const val FIRST_CHUNK = 16

        const val MAX_CHUNK = 256
    }
}
