package tools.relay.newlay.server

/** One frame queued for a pairing connection's single writer. */
sealed class PairOut {
    /** A text frame. */
    class Text(val text: String) : PairOut()

    /** The pong answering a client ping, echoing its payload. */
    class Pong(val data: ByteArray) : PairOut()

    /** A close frame. */
    data object Close : PairOut()
}
