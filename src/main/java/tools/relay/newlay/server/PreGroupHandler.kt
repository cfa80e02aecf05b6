/*
 * Adapts this service's regenerateGroupState into a suspend callback taking an hTag string.
 */
package tools.relay.newlay.server

internal fun Nip29Service.preGroupHandler(): suspend (String) -> Unit = { hTag -> regenerateGroupState(hTag) }
