package tools.relay.newlay.server.huddle

/**
 * Audio wire framing, protocol 2.
 *
 * v2 upstream frame:  `[seq:u16be][ts_48k:u32be][level_dbov:i8][flags:u8][opus data]`
 * v2 downstream frame: `[peer_index:u8]` followed by the upstream frame (see [prefixed])
 *
 * The header is [V2_HEADER_LEN] bytes; `flags.bit0` = DTX.
 */
object HuddleWire {
    const val PROTOCOL_VERSION = 2
    const val V2_HEADER_LEN = 8
    /** Upper bound on a whole v2 frame, header included. */
    const val MAX_AUDIO_FRAME_BYTES = 4096
    const val FLAG_DTX = 0x01

    /** A v2 frame must carry a payload after the 8-byte header. */
    fun isValidV2Frame(data: ByteArray): Boolean =
        data.size > V2_HEADER_LEN && data.size <= MAX_AUDIO_FRAME_BYTES

    /** Prefix [frame] with its sender's peer index byte (the downstream v2 form). */
    fun prefixed(peerIndex: Int, frame: ByteArray): ByteArray =
        ByteArray(frame.size + 1).also {
            // The index is truncated to one unsigned byte, so only values 0..255 survive intact.
            it[0] = peerIndex.toByte()
            frame.copyInto(it, 1)
        }

    /** A parsed v2 upstream header. */
    data class FrameHeader(val seq: Int, val ts48k: Long, val levelDbov: Int, val flags: Int) {
        /**
         * Masks the flags down to bit 0, the DTX flag.
         */
        val isDtx: Boolean get() = flags and FLAG_DTX != 0
    }

    /** Parses the first 8 bytes, or null when [data] is shorter than the header.
     *  A level outside -127..0 is read as -127. */
    fun parseHeader(data: ByteArray): FrameHeader? {
        // Only the header length is checked here; payload presence and the size cap are checked by
        // isValidV2Frame.
        if (data.size < V2_HEADER_LEN) return null
        val seq = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
        // The timestamp is read as a Long so that values with the top bit set stay positive, up to
        // 4294967295.
        val ts = ((data[2].toLong() and 0xFF) shl 24) or
            ((data[3].toLong() and 0xFF) shl 16) or
            ((data[4].toLong() and 0xFF) shl 8) or
            (data[5].toLong() and 0xFF)
        // The signed byte becomes a dBov level, for example 0xEC gives -20; a positive byte such
        // as 5 is clamped to -127.
        val level = data[6].toInt().let { if (it in -127..0) it else -127 }
        return FrameHeader(seq, ts, level, data[7].toInt() and 0xFF)
    }
}
