package tools.relay.newlay.server

/**
 * What the relay advertises about giftwrap (NIP-59) gating.
 *
 * - [readGated] — whether giftwrap reads are restricted to authed recipients.
 * - [authorCanRead] — whether the wrap author may read their own giftwraps.
 * - [deletionPrevented] — whether giftwraps are protected from deletion.
 */
data class GiftwrapAdvertisement(
    val readGated: Boolean,
    val authorCanRead: Boolean,
    val deletionPrevented: Boolean,
)
