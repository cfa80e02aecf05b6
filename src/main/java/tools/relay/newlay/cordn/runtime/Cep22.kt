/*
 * Builds the progress frames for sending one serialized request as an oversized transfer, and
 * splits strings into chunks for it. buildFrames emits a start frame, one chunk frame per given
 * chunk, then an end frame. The start frame carries a sha256 digest, the byte count of the whole
 * serialized string and the chunk count, so a receiver can check the rejoined data. The splitters
 * walk the string code point by code point and charge each one through a caller-supplied cost
 * function. totalCost sums that same cost.
 */
package tools.relay.newlay.cordn.runtime

import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * CEP-22 oversized transfer frames.
 *
 * The digest is over the raw UTF-8 bytes of the *entire* serialized
 * request.
 */
object Cep22 {
    /** Payload-size threshold for the oversized transfer path. */
    const val OVERSIZED_THRESHOLD = 48_000

    fun buildFrames(
        serialized: String,
        progressToken: JsonPrimitive,
        chunks: List<String>,
    ): List<JsonObject> {
        // The digest and totalBytes cover the serialized string; the chunks are taken as given and
        // are not compared with it.
        val bytes = serialized.encodeToByteArray()
        val digest = "sha256:${
            sha256(bytes).toHex()
        }"

        val frames = mutableListOf<JsonObject>()
        frames += buildJsonObject {
            put("progressToken", progressToken)
            put("progress", 1)
            put("message", "starting oversized transfer")
            put("cvm", buildJsonObject {
                put("type", "oversized-transfer")
                put("frameType", "start")
                put("completionMode", "render")
                put("digest", digest)
                put("totalBytes", bytes.size)
                put("totalChunks", chunks.size)
            })
        }

        // Chunk progress starts at 2 because the start frame holds 1. For example, three chunks
        // get progress 2, 3 and 4.
        chunks.forEachIndexed { i, chunk ->
            frames += chunkFrame(progressToken, i + 2L, chunk)
        }

        frames += buildJsonObject {
            put("progressToken", progressToken)
            // One past the last chunk, so three chunks end at 5. With no chunks the end frame gets
            // 2.
            put("progress", chunks.size + 2)
            put("message", "oversized transfer complete")
            put("cvm", buildJsonObject {
                put("type", "oversized-transfer")
                put("frameType", "end")
            })
        }

        return frames
    }

    /** Single chunk frame. */
    fun chunkFrame(progressToken: JsonPrimitive, progress: Long, data: String): JsonObject =
        buildJsonObject {
            put("progressToken", progressToken)
            put("progress", progress)
            put("cvm", buildJsonObject {
                put("type", "oversized-transfer")
                put("frameType", "chunk")
                put("data", data)
            })
        }

    /** Interim acceptance frame for the oversized path. */
    fun acceptFrame(progressToken: JsonPrimitive): JsonObject = buildJsonObject {
        put("progressToken", progressToken)
        put("progress", 2)
        put("message", "oversized request accepted")
        put("cvm", buildJsonObject {
            put("type", "oversized-transfer")
            put("frameType", "accept")
        })
    }

    /** Byte-size splitter — measured in UTF-8 bytes. */
    internal fun splitByByteSize(value: String, maxBytes: Int): List<String> =
        splitByCost(value, maxBytes) { utf8Length(it) }

    /** Cost-based splitter: never splits a surrogate pair and keeps each
     * chunk's summed code point cost within [maxCost]. */
    internal fun splitByCost(value: String, maxCost: Int, cost: (Int) -> Int): List<String> {
        val chunks = mutableListOf<String>()
        val current = StringBuilder()
        var currentCost = 0
        var i = 0
        while (i < value.length) {
            val cp = codePointAtCompat(value, i)
            // A combined surrogate pair takes two chars; an unpaired surrogate advances by one.
            val step = if (cp > 0xFFFF) 2 else 1
            val cpCost = cost(cp)
            // Fails fast, because a code point costing more than the budget could never fit in any
            // chunk.
            require(cpCost <= maxCost) { "single character exceeds chunk size" }
            // The currentCost guard keeps an empty chunk from being emitted. With costs 1, 2 and 3
            // for "aé€" and maxCost 4, the result is "aé" and "€".
            if (currentCost > 0 && currentCost + cpCost > maxCost) {
                chunks += current.toString()
                current.setLength(0)
                currentCost = 0
            }
            for (j in 0 until step) current.append(value[i + j])
            currentCost += cpCost
            i += step
        }
        // An empty input yields an empty list, not one empty chunk.
        if (current.isNotEmpty()) chunks += current.toString()
        return chunks
    }

    internal fun totalCost(value: String, cost: (Int) -> Int): Long {
        var total = 0L
        var i = 0
        while (i < value.length) {
            val cp = codePointAtCompat(value, i)
            total += cost(cp)
            i += if (cp > 0xFFFF) 2 else 1
        }
        return total
    }

    private fun codePointAtCompat(str: String, index: Int): Int {
        val c = str[index]
        // An unpaired surrogate is returned as its own char code.
        if (c.isHighSurrogate() && index + 1 < str.length && str[index + 1].isLowSurrogate()) {
            val low = str[index + 1]
            // For example, 0xD83D followed by 0xDE00 gives 0x10000 + 0xF400 + 0x200 = 0x1F600.
            return 0x10000 + ((c.code - 0xD800) shl 10) + (low.code - 0xDC00)
        }
        return c.code
    }

    /**
     * Unpaired surrogates fall in the 3-byte range here.
     */
    internal fun utf8Length(cp: Int): Int =
        when {
            cp < 0x80 -> 1
            cp < 0x800 -> 2
            cp < 0x10000 -> 3
            else -> 4
        }
}
