package tools.relay.newlay.server

/**
 * Extension fields decoded from one REQ filter alongside the standard
 * NIP-01 ones.
 */
internal class QueryExtensions(
    /** `true` restricts the REQ to top-level posts. */
    val topLevel: Boolean,
    val includeAux: Boolean,
    val includeSummaries: Boolean,
    val beforeId: BeforeIdField,
    val feedTypes: List<String>?,
    val depthLimit: Int?,
    /** Thread cursor position, in seconds. */
    val threadCursorSecs: Long?,
    /** Thread cursor tiebreak: hex event id. */
    val threadCursorIdHex: String?,
    val page: Long?,
)
