package tools.relay.newlay.spider

/** A relay dropped from the pool, with its retry ETA in seconds when one is known. */
class DemotedRelay(
    val url: String,
    val retryEtaSeconds: Long?,
)
