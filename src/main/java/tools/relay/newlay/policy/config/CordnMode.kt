/*
 * Lists three Cordn modes as plain constants, without fields or methods.
 */
package tools.relay.newlay.policy.config

enum class CordnMode {
  EMBEDDED,
  OPEN,
  BOTH,
}
