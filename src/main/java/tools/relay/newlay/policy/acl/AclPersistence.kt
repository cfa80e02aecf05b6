/*
 * Persists ACL state by applying batches of mutations in a suspending call and loading the whole
 * state in a non-suspending one.
 */
package tools.relay.newlay.policy.acl

interface AclPersistence {
    suspend fun apply(mutations: List<AclMutation>)

    fun loadAll(): AclState
}
