package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * Parsed TOML structure. All fields optional.
 */
@Serializable
data class RelayToml(
    val url: String? = null,
    val urls: List<String>? = null,
    val identity_key_file: String? = null,
    val data_dir: String? = null,
    val listen_host: String? = null,
    val listen_port: Int? = null,
    val name: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val software: String? = null,
    val real_ip_header: String? = null,
    val mode: String? = null,
    val read_privacy: String? = null,
    val giftwrap_deletion: String? = null,
    val giftwrap_kinds: List<Int>? = null,
)
