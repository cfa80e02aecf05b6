package tools.relay.newlay.client

class SyncConfig(
    /** REQ page size. */
    val pageSize: Int = 500,
    /** Ids per have/want batch. */
    val idBatchSize: Int = 50,
    /** NEG rounds before falling back to paged sync. */
    val maxRounds: Int = 1000,
    /** Fallback page cap. */
    val maxPages: Int = 10000,
    /** Frame bytes that trigger splitting oversized REQs. */
    val frameSizeLimit: Int = 60_000,
) {
    init {
        require(pageSize > 0) { "pageSize must be positive" }
        require(idBatchSize > 0) { "idBatchSize must be positive" }
    }
}
