/*
 * Carries the relay's name, description, software, version and optional icon, all defaulted.
 */
package tools.relay.newlay.server

data class ServerInfo(
    val name: String = "newlay",
    val description: String = "a newlay nostr relay",
    val software: String = "newlay",
    val version: String = "0.3.62",
    val icon: String? = null,
)
