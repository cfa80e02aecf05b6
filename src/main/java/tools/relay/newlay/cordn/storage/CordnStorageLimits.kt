/*
 * Holds a storage limit of at most 100 pending join requests per group.
 */
package tools.relay.newlay.cordn.storage

const val MAX_PENDING_JOIN_REQUESTS_PER_GROUP = 100
