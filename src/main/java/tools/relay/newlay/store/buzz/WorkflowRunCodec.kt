/*
 * Converts workflow run records to byte arrays and back. encode writes a tag byte, three 64-bit
 * timestamps and a length-prefixed error code, then appends the body from encodeLegacyBody. decode
 * compares the first byte with V2. On a match it reads that prefix and continues into the body.
 * Otherwise it reads the whole array as a body, leaving errorCode and the timestamps at
 * WorkflowRunRecord defaults.
 */
package tools.relay.newlay.store.buzz

import tools.relay.newlay.store.getU32
import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU32
import tools.relay.newlay.store.putU64

internal object WorkflowRunCodec {
    fun encode(rec: WorkflowRunRecord): ByteArray {
        val errBytes = rec.errorCode?.encodeToByteArray() ?: ByteArray(0)
        val legacy = encodeLegacyBody(rec)
        // 29 is the tag byte plus three 8-byte timestamps plus the 4-byte error-code length; an
        // errorCode of "E1" with a 40-byte body gives 71 bytes.
        val out = ByteArray(29 + errBytes.size + legacy.size)
        var off = 0
        out[off] = V2.toByte(); off += 1
        putU64(out, off, rec.createdAt.toULong()); off += 8
        putU64(out, off, rec.startedAt.toULong()); off += 8
        putU64(out, off, rec.completedAt.toULong()); off += 8
        // A null errorCode and an empty one both write length 0, and decode turns 0 back into
        // null.
        putU32(out, off, errBytes.size); off += 4
        errBytes.copyInto(out, off); off += errBytes.size
        legacy.copyInto(out, off)
        return out
    }

    fun decode(value: ByteArray): WorkflowRunRecord =
        if ((value[0].toInt() and 0xFF) == V2) {
            var off = 1
            val createdAt = getU64(value, off); off += 8
            val startedAt = getU64(value, off); off += 8
            val completedAt = getU64(value, off); off += 8
            val errLen = getU32(value, off); off += 4
            val errorCode = if (errLen == 0) null else value.decodeToString(off, off + errLen); off += errLen
            // The offset now points just past the error code, where the appended body begins.
            decodeLegacyBody(value, off) { wf, status, step, trace, ctx, err ->
                WorkflowRunRecord(wf, status, step, trace, ctx, err, errorCode, createdAt, startedAt, completedAt)
            }
        } else {
            decodeLegacyBody(value, 0) { wf, status, step, trace, ctx, err ->
                assemble(wf, status, step, trace, ctx, err)
            }
        }

    /**
     * Leaves errorCode null and the three timestamps 0 through the constructor defaults.
     */
    private fun assemble(wf: String, status: Int, step: Int, trace: String, ctx: String, err: String?): WorkflowRunRecord =
        WorkflowRunRecord(wf, status, step, trace, ctx, err)

    private fun encodeLegacyBody(rec: WorkflowRunRecord): ByteArray {
        val wf = rec.workflowId.encodeToByteArray()
        val trace = rec.traceJson.encodeToByteArray()
        val ctx = rec.triggerCtxJson.encodeToByteArray()
        val errBytes = rec.error?.encodeToByteArray() ?: ByteArray(0)
        // Two-byte id length, id, status byte, 4-byte step, then length-prefixed trace, context
        // and error; id "ab" with all three strings empty gives 2+2+1+4+4+4+4 = 21 bytes.
        val out = ByteArray(2 + wf.size + 1 + 4 + (4 + trace.size) + 4 + ctx.size + 4 + errBytes.size)
        var o = 0
        out[o] = (wf.size ushr 8).toByte(); out[o + 1] = wf.size.toByte(); o += 2
        wf.copyInto(out, o); o += wf.size
        // Only the low 8 bits of status are kept, and decoding reads them back as 0..255.
        out[o] = rec.status.toByte(); o += 1
        putU32(out, o, rec.currentStep); o += 4
        putU32(out, o, trace.size); o += 4
        trace.copyInto(out, o); o += trace.size
        putU32(out, o, ctx.size); o += 4
        ctx.copyInto(out, o); o += ctx.size
        putU32(out, o, errBytes.size); o += 4
        errBytes.copyInto(out, o)
        return out
    }

    private inline fun <T> decodeLegacyBody(
        value: ByteArray,
        start: Int,
        build: (String, Int, Int, String, String, String?) -> T,
    ): T {
        var off = start
        val wfLen = (value[off].toInt() and 0xFF shl 8) or (value[off + 1].toInt() and 0xFF); off += 2
        val wf = value.decodeToString(off, off + wfLen); off += wfLen
        val status = value[off].toInt() and 0xFF; off += 1
        val step = getU32(value, off); off += 4
        val traceLen = getU32(value, off); off += 4
        val trace = value.decodeToString(off, off + traceLen); off += traceLen
        val ctxLen = getU32(value, off); off += 4
        val ctx = value.decodeToString(off, off + ctxLen); off += ctxLen
        val errLen = getU32(value, off); off += 4
        val err = if (errLen == 0) null else value.decodeToString(off, off + errLen)
        return build(wf, status, step, trace, ctx, err)
    }

    // Leading tag of records that carry timestamps and an error code before the legacy body.
    private const val V2: Int = 1
}
