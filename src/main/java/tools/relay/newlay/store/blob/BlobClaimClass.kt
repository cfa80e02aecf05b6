package tools.relay.newlay.store.blob

/**
 * The claim class recorded per owner of a blob.
 *
 * [code] is the byte persisted in the owner row and carried in backups. Append only: never renumber,
 * because an old export must keep its meaning.
 */
enum class BlobClaimClass(internal val code: Byte) {
    /** An ordinary blob. The default claim class. */
    STANDARD(0),

    /** An opaque encrypted document. */
    SEALED_DOCUMENT(1),

    /** Opaque encrypted media. */
    SEALED_MEDIA(2);
}
