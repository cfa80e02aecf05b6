/*
 * An exception with a fixed message and no cause, naming no group.
 */
package tools.relay.newlay.cordn.storage

class TooManyPendingJoinRequestsException : Exception("Too many pending join requests for this group")
