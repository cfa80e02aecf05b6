/*
 * Declares the suspending storage operations the relay uses for an archive of opaque group
 * messages, a key package registry, per-identity welcome queues and per-group join-request queues.
 * Each queue is paged by sequence bounds and a limit, and a getLast method reports the newest
 * sequence to page from. Consume methods take references to entries the caller has handled and
 * return a count. The deleteExpired methods prune entries against a threshold. Implementations are
 * released through AutoCloseable.
 */
package tools.relay.newlay.cordn.storage

import tools.relay.newlay.core.PubKey

/**
 * Storage adapter contract for the Cordn relay. Method signatures use `PubKey` and opaque
 * message byte arrays.
 */
interface CordnStorage : AutoCloseable {
    // Message archive
    suspend fun appendGroupMessage(groupId: String, opaqueMessage: ByteArray, createdAt: Long): GroupMessageRecord

    suspend fun fetchGroupMessages(input: FetchGroupMessagesInput): List<GroupMessageRecord>

    /**
     * Takes several group queries in one call and returns one flat list rather than a list per
     * group.
     */
    suspend fun fetchManyGroupMessages(groups: List<FetchGroupMessagesInput>): List<GroupMessageRecord>

    // Key package registry
    @Throws(KeyPackageRefInUseException::class)
    suspend fun publishKeyPackage(record: PublishedKeyPackageRecord): PublishedKeyPackageRecord

    /**
     * A null result means no package is registered under this reference.
     */
    suspend fun getKeyPackage(keyPackageRef: String): PublishedKeyPackageRecord?

    suspend fun removeKeyPackage(keyPackageRef: String): PublishedKeyPackageRecord?

    suspend fun listKeyPackagesForIdentity(stablePubkey: PubKey): List<PublishedKeyPackageRecord>

    /**
     * Takes an identifier rather than a typed ref, and its nullable result means callers must
     * handle nothing being consumed.
     */
    suspend fun consumeKeyPackage(identifier: String): PublishedKeyPackageRecord?

    suspend fun getLastKeyPackageSequence(): Long

    /**
     * The identity filter defaults to null, so callers may omit it.
     */
    suspend fun listAllKeyPackages(stablePubkeys: Collection<PubKey>? = null): List<PublishedKeyPackageRecord>

    /**
     * Both sequence bounds and the limit are required, while the identity filter and descending
     * order are optional.
     */
    suspend fun pageAllKeyPackages(
        afterSequence: Long,
        beforeSequence: Long,
        limit: Int,
        stablePubkeys: Collection<PubKey>? = null,
        descending: Boolean = false,
    ): List<PublishedKeyPackageRecord>

    // Welcome queue
    suspend fun getGroupRouting(groupId: String): GroupRoutingRecord?

    suspend fun storeWelcome(record: WelcomeQueueRecord): WelcomeQueueRecord

    /**
     * With the default empty consumed list, callers can fetch without acknowledging anything.
     */
    suspend fun fetchPendingWelcomes(
        targetStablePubkey: PubKey,
        consumed: List<ConsumedWelcomeRef> = emptyList(),
    ): List<WelcomeQueueRecord>

    suspend fun findPendingWelcomes(targetStablePubkey: PubKey, keyPackageReference: String): List<WelcomeQueueRecord>

    /**
     * 0 when the target has no welcome sequence yet.
     */
    suspend fun getLastWelcomeSequence(targetStablePubkey: PubKey): Long

    suspend fun pagePendingWelcomes(
        targetStablePubkey: PubKey,
        afterSequence: Long,
        beforeSequence: Long,
        limit: Int,
    ): List<WelcomeQueueRecord>

    /**
     * Returns how many welcomes the call handled, as an Int.
     */
    suspend fun consumePendingWelcomes(targetStablePubkey: PubKey, consumed: List<ConsumedWelcomeRef>): Int

    suspend fun deleteExpiredWelcomes(maxAgeThreshold: Long): Int

    // Join request queue
    @Throws(TooManyPendingJoinRequestsException::class)
    suspend fun storeJoinRequest(record: JoinRequestRecord): JoinRequestRecord

    suspend fun fetchPendingJoinRequests(
        groupId: String,
        consumed: List<ConsumedJoinRequestRef> = emptyList(),
    ): List<JoinRequestRecord>

    /**
     * Returns at most one record per group and requester pair.
     */
    suspend fun findPendingJoinRequest(groupId: String, requesterStablePubkey: PubKey): JoinRequestRecord?

    suspend fun getLastJoinRequestSequence(groupId: String): Long

    suspend fun pagePendingJoinRequests(
        groupId: String,
        afterSequence: Long,
        beforeSequence: Long,
        limit: Int,
    ): List<JoinRequestRecord>

    suspend fun consumePendingJoinRequests(groupId: String, consumed: List<ConsumedJoinRequestRef>): Int

    suspend fun deleteExpiredJoinRequests(maxAgeThreshold: Long): Int

    /**
     * The consumed refs carry their group, because one call spans several groups.
     */
    suspend fun fetchManyPendingJoinRequests(
        groups: List<String>,
        consumed: List<ConsumedJoinRequestWithGroupRef> = emptyList(),
    ): List<JoinRequestRecord>
}
