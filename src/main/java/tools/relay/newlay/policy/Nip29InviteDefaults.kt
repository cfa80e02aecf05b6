/*
 * Bundles two integer invite defaults into one immutable value with generated equality and copy.
 */
package tools.relay.newlay.policy

/**
 * Neither field is range-checked, so zero or negative values are kept as given.
 */
data class Nip29InviteDefaults(val inviteMaxUses: Int, val inviteExpiryHours: Int)
