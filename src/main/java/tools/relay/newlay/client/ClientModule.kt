/*
 * Exposes a fixed version string through one shared singleton object.
 */
package tools.relay.newlay.client

object ClientModule {
    val version = "0.3.62"
}
