package tools.relay.newlay.policy.config

import tools.relay.newlay.core.PubKey

/**
 * Static NIP-05 settings.
 *
 * @property enabled whether NIP-05 is enabled. Default `false`.
 * @property names NIP-05 name mapped to the account [PubKey]. Empty by default.
 */
public data class Nip05Settings(
    val enabled: Boolean = false,
    val names: Map<String, PubKey> = emptyMap(),
) {
    /**
     * DISABLED equals a no-argument Nip05Settings(): enabled is false and names is empty, so no
     * name resolves to a PubKey.
     */
    public companion object {
        /** Defaults (disabled, no names). */
        public val DISABLED: Nip05Settings = Nip05Settings()
    }
}
