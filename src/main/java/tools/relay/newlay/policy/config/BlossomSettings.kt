/*
 * Immutable blossom settings with defaults; DEFAULT_MAX_SIZE_BYTES is 100 × 1024 × 1024 =
 * 104,857,600 bytes, and the nested cordn limits default to CordnBlobSettings.DISABLED.
 */
package tools.relay.newlay.policy.config

data class BlossomSettings(
    val enabled: Boolean = true,
    val dir: String? = null,
    val maxSizeBytes: Long = DEFAULT_MAX_SIZE_BYTES,
    val listRequiresAuth: Boolean = false,
    val uploadRequiresMembership: Boolean = false,
    val mirrorEnabled: Boolean = true,
    val publicBaseUrl: String? = null,
    val cordn: CordnBlobSettings = CordnBlobSettings.DISABLED,
) {
    companion object {
        const val DEFAULT_MAX_SIZE_BYTES = 100L * 1024 * 1024
    }
}
