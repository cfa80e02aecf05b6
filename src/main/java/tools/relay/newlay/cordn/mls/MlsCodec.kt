package tools.relay.newlay.cordn.mls

/**
 * Validators walk each structure to its exact end, so trailing or truncated data fails instead of
 * being ignored.
 */
object MlsCodec {
    const val PROTOCOL_VERSION_MLS10 = 0x0001
    const val CREDENTIAL_BASIC = 0x0001
    const val CREDENTIAL_X509 = 0x0002
    const val WIREFORMAT_WELCOME = 0x0003
    const val APP_DATA_DICTIONARY_EXTENSION_TYPE = 0x0006
    const val LAST_RESORT_COMPONENT_ID = 0x0004

    // LeafNodeSource values (RFC 9420): key_package=1, update=2, commit=3.
    // key_package carries a lifetime (not_before/not_after), commit carries a
    // parent_hash, update carries nothing.
    private const val SOURCE_KEY_PACKAGE = 1
    private const val SOURCE_UPDATE = 2
    private const val SOURCE_COMMIT = 3

    /**
     * Parses a `KeyPackage` to its end under RFC 9420 §5.2 (leaf_node_source
     * selects the source-specific arm), rejecting trailing bytes. Throws
     * [InvalidMlsException] on failure.
     */
    fun decodeKeyPackageExact(bytes: ByteArray): DecodedKeyPackage {
        val r = MlsReader(bytes, "key package")
        val version = r.u16()
        if (version != PROTOCOL_VERSION_MLS10) throw InvalidMlsException("Invalid key package")
        val cipherSuite = r.u16()

        // KeyPackageTBS front (RFC 9420 §5.2): version, cipher_suite,
        // init_key, then the LeafNode begins: encryption_key, signature_key,
        // then credential.
        r.skipVarBytes() // init_key
        r.skipVarBytes() // encryption_key
        r.skipVarBytes() // signature_key
        val credentialType = r.u16()
        var credentialIdentity: ByteArray? = null
        when (credentialType) {
            CREDENTIAL_BASIC -> credentialIdentity = r.varBytes()
            // The X.509 credential is a vector of certificates, each length-prefixed. They are
            // only skipped for framing, so the identity stays null.
            CREDENTIAL_X509 -> r.varSpan { array -> while (array.at < array.size) array.skipVarBytes() }
            else -> throw InvalidMlsException("Invalid key package")
        }
        // Capabilities is five u16 vectors: versions, cipher_suites, extensions, proposals and
        // credentials. Each vector must hold whole u16 entries, or varSpan's end check throws.
        repeat(5) { r.varSpan { array -> while (array.at < array.size) array.u16() } } // capabilities
        // An unknown source byte throws, because the arm length could not be known and the rest
        // would be misparsed.
        val leafNodeSource = r.u8()
        when (leafNodeSource) {
            SOURCE_KEY_PACKAGE -> { r.u64(); r.u64() } // not_before, not_after
            SOURCE_UPDATE -> {}
            SOURCE_COMMIT -> r.skipVarBytes() // parent_hash
            else -> throw InvalidMlsException("Invalid key package")
        }
        // Leaf node extensions are checked for framing but discarded. Only the KeyPackage-level
        // extensions reach the result.
        r.varSpan { array -> decodeExtensions(array, "key package") } // leaf node extensions
        // Tail: the leaf node signature, then the KeyPackage extensions, then
        // the KeyPackage signature last.
        r.skipVarBytes()
        val extensions = ArrayList<MlsExtension>()
        r.varSpan { array -> extensions += decodeExtensions(array, "key package") }
        // KeyPackage signature, also skipped. After it the input must end exactly.
        r.skipVarBytes()
        r.expectEnd()

        return DecodedKeyPackage(version, cipherSuite, credentialType, credentialIdentity, extensions)
    }

    private fun decodeExtensions(
        r: MlsReader,
        label: String,
    ): List<MlsExtension> =
        buildList {
            while (r.at < r.size) {
                // Type is read before data. An empty span yields an empty list.
                add(MlsExtension(extensionType = r.u16(), extensionData = r.varBytes()))
            }
        }

    /** True when an app-data dictionary carries component 4 with empty data. */
    fun isLastResort(extensions: List<MlsExtension>): Boolean = extensions.any { isLastResortExtension(it) }

    /**
     * Malformed dictionary data throws rather than returning false. Component 4 counts only with
     * empty data; a repeated entry with empty data still marks last resort.
     */
    fun isLastResortExtension(extension: MlsExtension): Boolean {
        if (extension.extensionType != APP_DATA_DICTIONARY_EXTENSION_TYPE) return false
        val outer = MlsReader(extension.extensionData, "app data dictionary")
        val dictionary = outer.varBytes()
        // The extension data must be exactly one length-prefixed dictionary, with nothing after
        // it.
        if (outer.at != extension.extensionData.size) {
            throw InvalidMlsException("Invalid app data dictionary trailing data")
        }
        val r = MlsReader(dictionary, "app data dictionary")
        var lastResort = false
        while (r.at < r.size) {
            val componentId = r.u16()
            val value = r.varBytes()
            if (componentId == LAST_RESORT_COMPONENT_ID && value.isEmpty()) lastResort = true
        }
        return lastResort
    }

    /**
     * Structural validation of an MLSMessage carrying a Welcome (RFC 9420 §6).
     * It is never decrypted, only checked to be well-framed. Throws
     * [InvalidMlsException] on malformed input.
     */
    fun validateWelcomeExact(bytes: ByteArray) {
        val r = MlsReader(bytes, "welcome")
        if (r.u16() != PROTOCOL_VERSION_MLS10) throw InvalidMlsException("Invalid welcome")
        if (r.u16() != WIREFORMAT_WELCOME) throw InvalidMlsException("Invalid welcome")
        // MLSMessage = version‖wire_format‖Welcome. The Welcome body is walked
        // too: every EncryptedGroupSecrets entry must be present to the end.
        r.u16() // cipher_suite
        // An empty secrets list is accepted. Each entry must hold all three fields, or the
        // sub-cursor runs short and throws.
        r.varSpan { array ->
            while (array.at < array.size) {
                array.skipVarBytes() // new_member
                array.skipVarBytes() // kem_output
                array.skipVarBytes() // ciphertext
            }
        }
        // The group info ciphertext is never decrypted; only its length framing is checked.
        r.skipVarBytes() // encrypted_group_info
        r.expectEnd()
    }
}
