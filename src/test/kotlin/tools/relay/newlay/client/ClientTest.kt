/*
 * Covers the relay client's reconnect backoff: BackoffPolicy's delay sequence, and a RelayPeer
 * entering Backoff after a refused connect and after a handshake that never completes, with each
 * failure counted in the shared PeerHealth.
 */
package tools.relay.newlay.client

import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: ktor's logger loads android.os.Build when the Android classes are on the classpath.
@RunWith(RobolectricTestRunner::class)
class ClientTest {
    @Test
    fun backoffDoublesUpToTheCapWithAddedJitter() {
        // With no jitter, the delay is 1000 ms doubled per attempt and capped at 300000. Attempt 9
        // gives 256000; attempt 10 would give 512000, so it is capped.
        val plain = BackoffPolicy(jitter = 0.0)
        assertEquals(listOf(1_000L, 2_000L, 8_000L, 256_000L, 300_000L, 300_000L),
            listOf(1, 2, 4, 9, 10, 500).map { plain.delayMillis(it) })
        // Attempt 4 has a base of 8000. Default jitter only adds, up to 4000 here.
        repeat(20) { assertTrue(BackoffPolicy().delayMillis(4) in 8_000L..12_000L) }
    }

    @Test
    fun refusedConnectIsReportedAndWaitsOutTheBackoff() = runBlocking {
        // The port is released, so nothing listens there and the connect is refused.
        val port = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val health = PeerHealth()
        // A fixed clock of 500 ms makes the backoff time predictable.
        val peer = RelayPeer("ws://127.0.0.1:$port/", RelayPeerConfig(backoff = BackoffPolicy(jitter = 0.0)), health, clockMillis = { 500L })
        try {
            val backoff = withTimeout(5_000) { peer.state.first { it is PeerState.Backoff } }
            // 1_500 is the fixed clock of 500 plus the first delay of 1000. The 1 is the attempt
            // number.
            assertEquals(PeerState.Backoff(1_500L, 1), backoff)
            assertEquals(1L, health.snapshot(peer.url)!!.connectFailures)
        } finally {
            peer.close()
        }
        // A server that never answers the handshake: the connect times out, is reported the same
        // way, and the peer backs off instead of staying Connecting.
        ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { silent ->
            val config = RelayPeerConfig(connectTimeoutMillis = 300, backoff = BackoffPolicy(jitter = 0.0))
            // The listening socket never accepts or answers, so the 300 ms connect timeout has to
            // end the attempt.
            val stalled = RelayPeer("ws://127.0.0.1:${silent.localPort}/", config, health, clockMillis = { 500L })
            try {
                assertEquals(PeerState.Backoff(1_500L, 1), withTimeout(5_000) { stalled.state.first { it is PeerState.Backoff } })
                // The same PeerHealth keeps a separate count per URL.
                assertEquals(1L, health.snapshot(stalled.url)!!.connectFailures)
            } finally {
                stalled.close()
            }
        }
    }
}
