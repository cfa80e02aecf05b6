package tools.relay.newlay.server

import kotlin.jvm.internal.Ref

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.acl.AclPropagation

/**
 * Delegates to [registryPropagation] and, after affected pubkeys have been
 * propagated, runs the current [onMembershipMutation] hook.
 *
 * [onMembershipMutation] is read at call time, so it may be re-pointed
 * after this object is built.
 */
public class MembershipPropagation(
    private val registryPropagation: RegistryPropagation,
    private val onMembershipMutation: Ref.ObjectRef<suspend () -> Unit>,
) : AclPropagation by registryPropagation {
    /**
     * Registry propagation finishes before the hook runs, so the hook sees updated membership; a
     * throw there skips the hook.
     */
    override suspend fun pubkeysAffected(pubkeys: Set<PubKey>) {
        registryPropagation.pubkeysAffected(pubkeys)
        // Invokes whatever function the ref holds now, not the one held at construction.
        onMembershipMutation.element()
    }
}
