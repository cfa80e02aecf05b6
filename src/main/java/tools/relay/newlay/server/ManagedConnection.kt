package tools.relay.newlay.server

/** A live connection — its metadata plus the levers to act on it. */
interface ManagedConnection {
    val connId: Long
    val remoteHost: String
    /**
     * Signals the connection that the policy it runs under has changed.
     */
    fun notifyPolicyUpdate()
    fun killConnection(reason: String)
}
