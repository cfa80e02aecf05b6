package tools.relay.newlay.apphost

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves [host] through the platform resolver on the IO dispatcher and returns the raw address
 * bytes of every answer, v4 and v6 alike.
 */
internal suspend fun resolveHostAddresses(host: String): List<ByteArray> =
    withContext(Dispatchers.IO) {
        // An unresolvable host throws UnknownHostException; v4 answers are 4 bytes, v6 answers 16.
        InetAddress.getAllByName(host).map { it.address }
    }
