/*
 * Lists the three relay modes as a plain enum carrying no data.
 */
package tools.relay.newlay.policy.config

enum class RelayMode { OPEN, NIP17, CONCORD }
