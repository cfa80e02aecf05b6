/*
 * Names the direction of a sync, which each SyncReport records alongside its counts.
 */
package tools.relay.newlay.client

enum class SyncDirection { Down, Up, Both }
