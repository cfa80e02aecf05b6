/*
 * Exposes one fixed version string through a singleton object.
 */
package tools.relay.newlay.wot

object WotModule {
    val version: String = "0.3.62"
}
