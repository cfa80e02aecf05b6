package tools.relay.newlay.cordn.mls

/** Decoded MLS KeyPackage fields after exact validation. */
class DecodedKeyPackage(
    val protocolVersion: Int,
    val cipherSuite: Int,
    val credentialType: Int,
    /** BasicCredential.identity; null for X.509 credentials. */
    val credentialIdentity: ByteArray?,
    val extensions: List<MlsExtension>,
) {
    /**
     * False for X.509, and in that case credentialIdentity is null.
     */
    val isBasicCredential: Boolean
        get() = credentialType == MlsCodec.CREDENTIAL_BASIC
}
