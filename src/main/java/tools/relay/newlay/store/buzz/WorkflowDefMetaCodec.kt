package tools.relay.newlay.store.buzz

import tools.relay.newlay.core.PubKey

/**
 * Wire format for a workflow definition sidecar. Layout:
 * `[owner (32 bytes)] [enabled (u8)] [group_id_utf8 (rest of value)]`.
 */
object WorkflowDefMetaCodec {
    fun encode(rec: WorkflowDefMetaRecord): ByteArray {
        val groupIdBytes = rec.groupId.encodeToByteArray()
        // 32 owner bytes, then 1 enabled byte, so groupId always starts at offset 33.
        val out = ByteArray(32 + 1 + groupIdBytes.size)
        // Assumes owner.bytes is exactly 32 long; a longer array overruns out and throws.
        rec.owner.bytes.copyInto(out, 0)
        out[32] = (if (rec.enabled) 1 else 0).toByte()
        groupIdBytes.copyInto(out, 33)
        return out
    }

    fun decode(value: ByteArray): WorkflowDefMetaRecord {
        val owner = PubKey(value.copyOfRange(0, 32))
        val enabled = value[32].toInt() != 0
        // Values shorter than 33 bytes throw; exactly 33 gives an empty groupId.
        val groupId = value.decodeToString(33, value.size)
        return WorkflowDefMetaRecord(owner, groupId, enabled)
    }
}
