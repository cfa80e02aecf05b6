package tools.relay.newlay.server

/**
 * Abuse ceilings for the `/pair` service.
 */
data class PairingLimits(
    val maxConns: Int = 128,            // total live /pair connections
    val channelCap: Int = 4,            // per implicit channel (in + out)
    val maxFrameBytes: Int = 4_096,     // inbound frame
    val rateWindowMillis: Long = 10_000,
    val rateMsgMax: Int = 20,           // inbound msgs per window, per conn
    val rateEventMax: Int = 10,         // admitted events per window, per conn
    val subIdMaxBytes: Int = 64,
    val maxEventsPerConn: Int = 6,
    val maxDeliveredPerP: Int = 12,
    val dedupCap: Int = 1_024,
    val deliveredMapCap: Int = 4_096,   // bounded replay memory
    val entryTtlMillis: Long = 300_000, // store retention
    val freshnessSecs: Long = 120,
    val connTimeoutMillis: Long = 120_000, // idle socket close
    val writerSendTimeoutMillis: Long = 5_000, // bounds a half-open egress write
)
