package tools.relay.newlay.core.negentropy

import org.kotlincrypto.hash.sha2.SHA256
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.compareBytes

/**
 * The Negentropy set-reconciliation engine.
 *
 * Uses protocol version 0x61, 16-element fingerprint split factor, 16-byte fingerprints,
 * incremental timestamp compression, and frame-size-limit support.
 *
 * Each [Negentropy] instance is a single session: create it, use it as an initiator
 * (`initiate()` then `reconcile()` against each response) OR as a responder (`reconcile()`
 * exactly once against the initiator's opening message). Then discard it.
 */
class Negentropy(
    private val storage: NegentropyStorage,
    private val frameSizeLimit: Int = 60000,
) {
    init {
        // Zero disables the limit; any nonzero limit must leave room for FRAME_MARGIN and RESERVE
        // plus at least some ranges.
        require(frameSizeLimit == 0 || frameSizeLimit >= 4096) { "frameSizeLimit must be 0 (unlimited) or >= 4096" }
    }

    private var isInitiator = false
    /**
     * Timestamps are delta-encoded against the previous bound in the same message, so both cursors
     * restart at zero for every message.
     */
    private var lastTimestampIn = 0uL
    private var lastTimestampOut = 0uL

    /**
     * Produces the initiator's opening message: protocol version byte followed by the
     * range fingerprints/IdLists covering the entire storage. Marks this session as the
     * initiator. Not chunked — it is returned whole.
     */
    fun initiate(): ByteArray {
        isInitiator = true
        lastTimestampOut = 0uL
        val out = ByteBuf()
        out.append(PROTOCOL_VERSION)
        splitRange(0, storage.size, Bound.INFINITY, out)
        return out.toByteArray()
    }

    /**
     * Processes one incoming negentropy message. Never throws: any malformation or protocol
     * violation is returned as [ReconcileResult.Error].
     *
     * As an initiator, feed each responder message and continue calling [reconcile] until
     * a result's `response == null`; the [ReconcileResult.Ok.haveIds] /
     * [ReconcileResult.Ok.needIds] of all rounds together form the final have/want sets.
     * As a responder, this is called exactly once, with the initiator's opening message.
     *
     * When the output would exceed [frameSizeLimit], processing stops and a Fingerprint over
     * the remaining records, up to the infinity bound, is appended instead. The IDs found so
     * far are still returned; the remainder is handled in a later round once the remote
     * responds.
     */
    fun reconcile(msg: ByteArray): ReconcileResult {
        return try {
            reconcileImpl(msg)
        } catch (e: ProtocolException) {
            ReconcileResult.Error(e.message ?: "malformed message")
        }
    }

    private class ProtocolException(message: String) : Exception(message)

    private fun bail(reason: String): Nothing = throw ProtocolException(reason)

    private fun reconcileImpl(msg: ByteArray): ReconcileResult {
        /**
         * Each message starts its own delta chain, so the decoder and encoder cursors reset before
         * anything is read or written.
         */
        lastTimestampIn = 0uL
        lastTimestampOut = 0uL

        if (msg.isEmpty()) bail("empty message")
        val firstByte = msg[0].toInt() and 0xFF

        if (firstByte == PROTOCOL_VERSION_INT) {
            // accept silently — nothing to do
        } else if (firstByte in 0x60..0x6F) {
            if (isInitiator) {
                bail("unsupported negentropy protocol version ${firstByte - 0x60}")
            }
            // As a responder, answer another protocol version with our own version byte only.
            // Have and need IDs are both empty here.
            return ReconcileResult.Ok(response = byteArrayOf(PROTOCOL_VERSION), haveIds = emptyList(), needIds = emptyList())
        } else {
            bail("invalid protocol version byte")
        }

        val haveIds = mutableListOf<EventId>()
        val needIds = mutableListOf<EventId>()
        val reader = Reader(msg, 1)
        val output = ByteBuf()
        output.append(PROTOCOL_VERSION)

        /**
         * The bound of the last range already handled; a pending skip is written against it so the
         * remote still sees that stretch covered.
         */
        var lastBound = Bound.ZERO
        /**
         * Runs of matching or skipped ranges are collapsed into one Skip that is written only when
         * a non-skip range follows, or not at all if the message ends.
         */
        var partialSkip = false

        fun doSkip(out: ByteBuf) {
            if (partialSkip) {
                partialSkip = false
                encodeBound(lastBound, out)
                out.append(Varint.encode(MODE_SKIP))
            }
        }

        var lower = 0
        while (!reader.exhausted()) {
            val current = ByteBuf()
            val prevTimestampOut = lastTimestampOut
            val pendingSkip = partialSkip
            val bound = decodeBound(reader)
            val mode = reader.readVarint()
            // Ranges arrive in ascending order, so the search starts at the previous upper index
            // rather than at zero.
            var upper = lowerBound(lower, storage.size, bound)

            when (mode) {
                MODE_SKIP -> {
                    partialSkip = true
                }
                MODE_FINGERPRINT -> { // Fingerprint
                    val theirFingerprint = reader.readBytes(FINGERPRINT_SIZE)
                    val ourFingerprint = fingerprint(lower, upper)
                    if (theirFingerprint.contentEquals(ourFingerprint)) {
                        partialSkip = true
                    } else {
                        doSkip(current)
                        splitRange(lower, upper, bound, current)
                    }
                }
                MODE_ID_LIST -> { // IdList
                    val numIds = reader.readVarint()
                    // Cap allocation at what the rest of the message could actually hold.
                    val maxIds = reader.remaining() / ID_SIZE
                    // A count claiming more IDs than the remaining bytes could hold is rejected
                    // before it sizes the HashSet, so a huge varint cannot force a large
                    // allocation.
                    if (numIds > maxIds.toULong()) bail("IdList longer than message")

                    val theirElems = HashSet<EventId>(numIds.toInt() * 2)
                    for (i in 0 until numIds.toInt()) {
                        theirElems.add(EventId(reader.readBytes(ID_SIZE)))
                    }

                    if (!isInitiator) {
                        val responseIds = ByteBuf()
                        var numResponseIds = 0
                        var endBound = bound
                        var truncated = false

                        var nextIndex = lower
                        while (nextIndex < upper) {
                            // RESERVE leaves room for the bound, mode and count still to be
                            // written ahead of these IDs, and FRAME_MARGIN inside the check leaves
                            // room for the closing fingerprint.
                            if (exceedsFrameLimit(output.size + current.size + responseIds.size + RESERVE)) {
                                truncated = true
                                // The truncated IdList ends just before the first record left out,
                                // and the fingerprint that follows covers that record onward.
                                endBound = Bound(storage.getTimestamp(nextIndex), storage.getId(nextIndex))
                                upper = nextIndex
                                break
                            }
                            responseIds.append(storage.getId(nextIndex))
                            numResponseIds++
                            nextIndex++
                        }

                        doSkip(current)
                        encodeBound(endBound, current)
                        current.append(Varint.encode(MODE_ID_LIST))
                        current.append(Varint.encode(numResponseIds.toULong()))
                        current.append(responseIds.toByteArray())

                        output.append(current.toByteArray())
                        current.clear()

                        if (truncated) {
                            // The fingerprint runs from the cut point to infinity, so any ranges
                            // still unread in the incoming message are folded into it and answered
                            // in a later round.
                            appendRemainingFingerprint(upper, output)
                            return finish(output, haveIds, needIds)
                        }
                        // The range is already written; no frame-limit check for it.
                        lastBound = bound
                        lower = upper
                        continue
                    } else {
                        // initiator: partition into HAVE IDs / NEED IDs
                        partialSkip = true
                        var i = lower
                        while (i < upper) {
                            val id = EventId(storage.getId(i))
                            // Removing matches leaves theirElems holding only IDs the remote has
                            // and we lack, which become needIds on the next step.
                            if (!theirElems.remove(id)) {
                                haveIds.add(id)
                            }
                            i++
                        }
                        needIds.addAll(theirElems)
                    }
                }
                else -> bail("unexpected mode $mode")
            }

            // Reached from every path except the responder IdList, which has already written its range.
            if (exceedsFrameLimit(output.size + current.size)) {
                // Not enough space. Rewind output to before the current round's additions, then
                // emit a Fingerprint for what's left instead.
                lastTimestampOut = prevTimestampOut
                if (partialSkip || pendingSkip) {
                    encodeBound(lastBound, output)
                    output.append(Varint.encode(MODE_SKIP))
                }
                // The fallback fingerprint starts at lower, the first record of the dropped range,
                // so nothing already handled is repeated.
                appendRemainingFingerprint(lower, output)
                return finish(output, haveIds, needIds)
            } else {
                output.append(current.toByteArray())
            }

            lastBound = bound
            lower = upper
        }

        return finish(output, haveIds, needIds)
    }

    /**
     * As an initiator, this session finishes once there is nothing left to send (the output
     * is only the version byte); a [ReconcileResult.Ok.response] of null signals that
     * completion condition exactly.
     */
    private fun finish(fullOutput: ByteBuf, haveIds: MutableList<EventId>, needIds: MutableList<EventId>): ReconcileResult {
        val bytes = fullOutput.toByteArray()
        // A responder always replies, even with only the version byte; only the initiator treats
        // an empty round as completion.
        val response = if (isInitiator && bytes.size == 1) null else bytes
        return ReconcileResult.Ok(response, haveIds, needIds)
    }

    private fun appendRemainingFingerprint(fromIndex: Int, fullOutput: ByteBuf) {
        encodeBound(Bound.INFINITY, fullOutput)
        fullOutput.append(Varint.encode(MODE_FINGERPRINT))
        fullOutput.append(fingerprint(fromIndex, storage.size))
    }

    private fun splitRange(lower: Int, upper: Int, upperBound: Bound, output: ByteBuf) {
        val numElems = upper - lower
        // Below 32 records, sending the IDs is cheaper than 16 fingerprints of 16 bytes each plus
        // bounds.
        if (numElems < BUCKETS * 2) {
            // Small range: emit as an IdList (mode 2).
            encodeBound(upperBound, output)
            output.append(Varint.encode(MODE_ID_LIST))
            output.append(Varint.encode(numElems.toULong()))
            var i = lower
            while (i < upper) {
                output.append(storage.getId(i))
                i++
            }
        } else {
            // Large range: partition into BUCKETS fingerprint chunks (mode 1).
            val itemsPerBucket = numElems / BUCKETS
            // The first numElems % 16 buckets take one extra record; for example 35 records give
            // three buckets of 3 and thirteen of 2.
            val bucketsWithExtra = numElems % BUCKETS
            var curr = lower
            var i = 0
            while (i < BUCKETS) {
                val currBucketItems = itemsPerBucket + if (i < bucketsWithExtra) 1 else 0
                val prev = curr
                curr += currBucketItems
                val fp = fingerprint(prev, curr)

                // The last bucket ends at the range's own upper bound; the others at the
                // minimal bound separating them from the next bucket.
                val bound = if (curr == upper) upperBound else minimalBound(curr - 1, curr)
                encodeBound(bound, output)
                output.append(Varint.encode(MODE_FINGERPRINT))
                output.append(fp)
                i++
            }
        }
    }

    /**
     * Finds the smallest `(timestamp, id-prefix)` bound that still partitions records
     * `prev` and `curr` apart, so adjacent fingerprint chunks get tight upper bounds.
     */
    private fun minimalBound(prev: Int, curr: Int): Bound {
        val currTs = storage.getTimestamp(curr)
        if (storage.getTimestamp(prev) != currTs) {
            // Different timestamps already separate the two records, so no ID bytes are needed.
            return Bound(currTs, EMPTY_ID_PREFIX)
        }
        val prevId = storage.getId(prev)
        val currId = storage.getId(curr)
        var sharedPrefixBytes = 0
        while (sharedPrefixBytes < ID_SIZE && prevId[sharedPrefixBytes] == currId[sharedPrefixBytes]) {
            sharedPrefixBytes++
        }
        // Keeping one byte past the shared prefix is the shortest prefix that sorts above prev and
        // not above curr. If the IDs were identical, sharedPrefixBytes would be 32 and this range
        // would go past the end of the ID.
        return Bound(currTs, currId.copyOfRange(0, sharedPrefixBytes + 1))
    }

    /**
     * Sums IDs as 32-byte little-endian unsigned integers (with wrap-around on overflow),
     * appends the element count as a varint, then SHA-256s the result and keeps the
     * first [FINGERPRINT_SIZE] bytes.
     */
    internal fun fingerprint(begin: Int, end: Int): ByteArray {
        val sum = ByteArray(ID_SIZE)
        var i = begin
        while (i < end) {
            val id = storage.getId(i)
            var carry = 0
            var j = 0
            while (j < ID_SIZE) {
                val addend = (id[j].toInt() and 0xFF) + carry
                val result = (sum[j].toInt() and 0xFF) + addend
                // Only the low 8 bits are stored; the bits shifted down on the next line carry
                // into the following byte, and a carry out of the top byte is discarded.
                sum[j] = result.toByte() // overflow of the stored byte IS the carry
                carry = result ushr 8
                j++
            }
            i++
        }
        val digest = SHA256()
        digest.update(sum)
        // The count is hashed too, so two sets with the same ID sum but different sizes give
        // different fingerprints.
        digest.update(Varint.encode((end - begin).toULong()))
        return digest.digest().copyOfRange(0, FINGERPRINT_SIZE)
    }

    private fun encodeBound(bound: Bound, output: ByteBuf) {
        // A timestamp delta of 0 is reserved for infinity, so finite deltas are sent as difference
        // plus one.
        if (bound.timestamp == ULong.MAX_VALUE) {
            output.append(Varint.encode(0u))
            lastTimestampOut = ULong.MAX_VALUE
        } else {
            // A finite bound below the last one written would underflow; bounds are only ever
            // written in ascending order.
            output.append(Varint.encode(bound.timestamp - lastTimestampOut + 1u))
            lastTimestampOut = bound.timestamp
        }
        output.append(Varint.encode(bound.idPrefix.size.toULong()))
        output.append(bound.idPrefix)
    }

    private fun decodeBound(reader: Reader): Bound {
        val timestamp = reader.readVarint()
        val newTs = if (timestamp == 0uL) {
            ULong.MAX_VALUE
        } else {
            val incremented = lastTimestampIn + (timestamp - 1u)
            // Deltas applied after infinity, or ones that wrap past the u64 maximum, saturate at
            // infinity instead of wrapping around.
            if (lastTimestampIn == ULong.MAX_VALUE || incremented < lastTimestampIn) {
                ULong.MAX_VALUE
            } else {
                incremented
            }
        }
        lastTimestampIn = newTs

        val len = reader.readVarint()
        if (len > ID_SIZE.toULong()) bail("bound id prefix longer than $ID_SIZE")
        val idPrefix = reader.readBytes(len.toInt())
        return Bound(newTs, idPrefix)
    }

    private fun lowerBound(start: Int, end: Int, bound: Bound): Int {
        var first = start
        var count = end - start
        while (count > 0) {
            val step = count / 2
            val it = first + step
            if (compareToBound(it, bound) < 0) {
                first = it + 1
                count -= step + 1
            } else {
                count = step
            }
        }
        return first
    }

    private fun compareToBound(index: Int, bound: Bound): Int {
        val ts = storage.getTimestamp(index)
        if (ts == bound.timestamp) {
            // Comparing a full ID with a shorter prefix relies on compareBytes ordering the prefix
            // relative to every ID that starts with it.
            return compareBytes(storage.getId(index), bound.idPrefix)
        }
        return if (ts < bound.timestamp) -1 else 1
    }

    private fun exceedsFrameLimit(n: Int): Boolean = frameSizeLimit != 0 && n > frameSizeLimit - FRAME_MARGIN

    private class Bound(val timestamp: ULong, val idPrefix: ByteArray) {
        companion object {
            val ZERO = Bound(0u, EMPTY_ID_PREFIX)
            val INFINITY = Bound(ULong.MAX_VALUE, EMPTY_ID_PREFIX)
        }
    }

    private class Reader(private val buf: ByteArray, private var pos: Int) {
        fun exhausted(): Boolean = pos >= buf.size
        fun remaining(): Int = buf.size - pos

        fun readVarint(): ULong {
            val decoded = Varint.decode(buf, pos) ?: throw ProtocolException("malformed varint")
            pos += decoded.bytesRead
            return decoded.value
        }

        fun readBytes(n: Int): ByteArray {
            if (n < 0 || pos + n > buf.size) throw ProtocolException("message truncated")
            val slice = buf.copyOfRange(pos, pos + n)
            pos += n
            return slice
        }
    }

    private class ByteBuf {
        private var buf = ByteArray(256)
        var size = 0
            private set

        fun append(b: Byte) { ensure(1); buf[size++] = b }
        fun append(bytes: ByteArray) { ensure(bytes.size); bytes.copyInto(buf, size); size += bytes.size }
        fun clear() { size = 0 }
        fun toByteArray(): ByteArray = buf.copyOfRange(0, size)

        private fun ensure(n: Int) {
            if (size + n > buf.size) {
                var newCapacity = buf.size
                // Capacity doubles until the request fits, so a single large append may grow the
                // buffer several times over.
                do { newCapacity *= 2 } while (newCapacity < size + n)
                buf = buf.copyOf(newCapacity)
            }
        }
    }

    companion object {
        /** The fixed on-wire protocol version this engine speaks (negentropy v1). */
        const val PROTOCOL_VERSION: Byte = 0x61
        private const val PROTOCOL_VERSION_INT = 0x61

        private const val BUCKETS = 16
        private const val ID_SIZE = 32
        private const val FINGERPRINT_SIZE = 16

        // Bytes kept free below frameSizeLimit for the ranges that close a truncated message.
        private const val FRAME_MARGIN = 200

        // Room kept for the bound and header of a responder IdList range.
        private const val RESERVE = 48

        private const val MODE_SKIP = 0uL
        private const val MODE_FINGERPRINT = 1uL
        private const val MODE_ID_LIST = 2uL

        private val EMPTY_ID_PREFIX = ByteArray(0)
    }
}
