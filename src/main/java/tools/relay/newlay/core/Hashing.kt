/*
 * Computes a 32-byte SHA-256 digest of the given bytes.
 */
package tools.relay.newlay.core

import org.kotlincrypto.hash.sha2.SHA256

fun sha256(bytes: ByteArray): ByteArray = SHA256().digest(bytes)
