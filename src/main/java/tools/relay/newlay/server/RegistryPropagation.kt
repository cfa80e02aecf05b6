package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.policy.AclSnapshotHolder
import tools.relay.newlay.policy.acl.AclPropagation

/**
 * `AclPropagation` backed by the `ConnectionRegistry`, so each policy
 * delta targets the live connections it affects.
 *
 * Three hooks:
 *   - [pubkeysAffected]: a banned pubkey's live sessions are closed;
 *     other affected pubkeys' sessions are only notified of the
 *     policy update.
 *   - [ipsBlocked]: every session from one of the named IPs is closed
 *     with `"ip was blocked by the relay admin"`.
 *   - [policyChanged]: every live connection is notified of the
 *     policy update.
 */
class RegistryPropagation(
    private val registry: ConnectionRegistry,
    private val snapshots: AclSnapshotHolder,
) : AclPropagation {
    override suspend fun pubkeysAffected(pubkeys: Set<PubKey>) {
        // Read the snapshot once so every pubkey in this delta is judged against the same policy.
        val snap = snapshots.snapshot
        for (pk in pubkeys) {
            val rank = snap.resolve(pk).rank
            // A negative rank means the pubkey is banned.
            val banned = rank < 0
            // One pubkey may hold several live sessions; each gets the same action.
            for (conn in registry.connectionsFor(pk)) {
                if (banned) {
                    // Only the first 8 hex characters of the pubkey are logged.
                    Log.info("server") { "policy: closed conn ${conn.remoteHost} — pubkey ${pk.hex.take(8)} banned" }
                    conn.killConnection("authenticated pubkey was banned by the relay admin")
                } else {
                    conn.notifyPolicyUpdate()
                }
            }
        }
    }

    override suspend fun ipsBlocked(ips: Set<String>) {
        for (ip in ips) {
            // Closes sessions by source address, whichever pubkeys they authenticated.
            for (conn in registry.connectionsForIp(ip)) {
                Log.info("server") { "policy: closed conn $ip — ip blocked" }
                conn.killConnection("ip was blocked by the relay admin")
            }
        }
    }

    override suspend fun policyChanged() {
        // A general change may affect any session, so every connection is notified, none closed.
        for (conn in registry.allConnections()) {
            conn.notifyPolicyUpdate()
        }
    }
}
