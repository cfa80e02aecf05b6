package tools.relay.newlay.cordn.runtime

import kotlinx.serialization.json.JsonObject

/**
 * The seam coordinator events are published through. [publish] sends one
 * frame; [eventBytes] measures a frame's size in bytes.
 */
interface StreamTransport {
    suspend fun publish(frame: JsonObject)

    /**
     * The byte count can be checked against pieceChunkLimit and wholeChunkLimit.
     */
    fun eventBytes(frame: JsonObject): Int

    /** Size limit for a piece chunk. */
    val pieceChunkLimit: Int

    /** Size limit for a whole chunk. */
    val wholeChunkLimit: Int
}
