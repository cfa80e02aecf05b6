/*
 * Single wall-clock source shared by the spider heartbeat and status code.
 */
package tools.relay.newlay.apphost

fun wallclockMillis(): Long = System.currentTimeMillis()
