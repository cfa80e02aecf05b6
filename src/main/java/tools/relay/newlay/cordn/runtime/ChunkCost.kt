package tools.relay.newlay.cordn.runtime

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.codec.EventCodec
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Measures a code point's cost toward a [Cep22.splitByCost] chunk
 * budget: the number of bytes it contributes to
 * `EventCodec.serializeForClient`'s output — i.e. its JSON-escaped UTF-8
 * length inside a JSON string — not its raw UTF-8 length.
 *
 * ASCII costs are precomputed once per process through `EventCodec`;
 * non-ASCII defers to plain UTF-8 length.
 */
object ChunkCost {
    /**
     * Each cost is the growth in event size when the character, JSON-encoded as a string, becomes
     * the content. That counts escaping at both levels. The `""` baseline cancels the quote pair,
     * so 'a' costs 1.
     */
    private val ascii = IntArray(128) { cp ->
        eventBytes(Json.encodeToString(String.serializer(), cp.toChar().toString())) -
            eventBytes("\"\"")
    }

    /**
     * Every field except content is fixed, so it cancels out in the difference.
     */
    private fun eventBytes(content: String): Int =
        EventCodec.serializeForClient(
            Event(
                EventId(ByteArray(32)),
                PubKey(ByteArray(32)),
                0L,
                1,
                emptyList(),
                content,
                ByteArray(64),
                null,
            ),
        ).encodeToByteArray().size

    fun of(cp: Int): Int {
        if (cp < 128) return ascii[cp]
        // A non-ASCII code point is taken to pass unescaped, so it costs its raw UTF-8 length.
        return Cep22.utf8Length(cp)
    }

    fun of(data: String): Long = Cep22.totalCost(data, ::of)
}
