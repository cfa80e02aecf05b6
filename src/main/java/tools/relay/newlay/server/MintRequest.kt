/*
 * A mint request's lifetime in seconds and its optional maximum use count.
 */
package tools.relay.newlay.server

internal class MintRequest(val ttlSecs: Long, val maxUses: Int?)
