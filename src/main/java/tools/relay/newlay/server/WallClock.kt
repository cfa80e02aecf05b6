/*
 * Returns the current wall-clock time in milliseconds and fills byte arrays from one shared
 * SecureRandom instance.
 */
package tools.relay.newlay.server

import java.security.SecureRandom

fun currentWallclockMillis(): Long = System.currentTimeMillis()

private val secureRandom = SecureRandom()

fun secureRandomBytes(count: Int): ByteArray {
    val bytes = ByteArray(count)
    secureRandom.nextBytes(bytes)
    return bytes
}
