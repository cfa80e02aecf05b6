/*
 * Holds the policy module's version as a single string constant.
 */
package tools.relay.newlay.policy

object PolicyModule {
    val version: String = "0.3.62"
}
