/*
 * Exposes the store module's build version as a constant string.
 */
package tools.relay.newlay.store

/** Build-version holder. */
object StoreModule {
    /**
     * Getter with no backing field; returns the same literal on every read.
     */
    val version: String get() = "0.3.54"
}
