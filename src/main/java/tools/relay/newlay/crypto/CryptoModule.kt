package tools.relay.newlay.crypto

/**
 * Marker for the crypto module, carrying its version. The crypto ops themselves live in
 * [Schnorr], [Ecdh] and [RelayIdentity], built on the `fr.acinq.secp256k1` engine.
 */
object CryptoModule { val version: String get() = "0.3.54" }
