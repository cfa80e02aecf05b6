/*
 * Keeps relay state for key packages, welcome queues, join-request queues and group message logs
 * in memory. Each overriding suspend function takes the one mutex, so compound read-modify-write
 * steps are atomic. The private helpers whose names end in Locked assume the caller already holds
 * it. Key packages are indexed twice, per identity and in one global list sorted by sequence, and
 * every insert, replace and remove must touch both. Welcomes, join requests and messages carry
 * per-target or per-group counters, and they are paged by the shared page and pageDescending
 * helpers, which need keys that ascend.
 */
package tools.relay.newlay.cordn.storage

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.PubKey

/**
 * Simple in-memory [CordnStorage] whose state is guarded by a single mutex.
 */
class InMemoryCordnStorage : CordnStorage {
    // Per-instance mutual exclusion (not a cross-instance/cross-process lock):
    // guards this instance's state across suspension points.
    private val lock = Mutex()
    /**
     * Per-identity lists in first-publication order; an identity's entry is removed once its list
     * empties, so a present entry is never empty.
     */
    private val keyPackagesByIdentity = linkedMapOf<PubKey, MutableList<PublishedKeyPackageRecord>>()
    /**
     * Each target's queue only grows by appending higher sequences, so it stays sorted ascending
     * as page's binary search requires.
     */
    private val welcomesByIdentity = linkedMapOf<PubKey, MutableList<WelcomeQueueRecord>>()
    /**
     * Updating an existing requester keeps its sequence and slot, so each group's list stays
     * sorted ascending by sequence.
     */
    private val joinRequestsByGroup = linkedMapOf<String, MutableList<JoinRequestRecord>>()
    /**
     * Logs are created on first append and are never removed in this class.
     */
    private val groups = linkedMapOf<String, GroupLog>()

    // The store's sequence allocator: monotonic, never reset by removal.
    private var lastKeyPackageSequence = 0L
    // Every live key package sorted ascending by its assigned sequence, so the
    // global window pages with a binary search. Assigned sequences only grow, so
    // new records always land at the end and the order is maintained in O(1).
    private val keyPackagesInOrder = mutableListOf<PublishedKeyPackageRecord>()
    /**
     * These counters outlive their queues: emptying or expiring a queue keeps the counter, so a
     * target never sees a sequence reused.
     */
    private val lastWelcomeSequence = hashMapOf<PubKey, Long>()
    /**
     * Kept per group for the same reason, so join-request sequences never repeat after consumption
     * or expiry.
     */
    private val lastJoinRequestSequence = hashMapOf<String, Long>()

    /**
     * A new reference takes the next global sequence (last 4 gives 5). Republishing a known
     * reference by the same identity replaces it in place, and a different identity gets
     * KeyPackageRefInUseException with nothing changed.
     */
    override suspend fun publishKeyPackage(record: PublishedKeyPackageRecord): PublishedKeyPackageRecord = lock.withLock {
        val existing = findKeyPackage(record.keyPackageRef)
        if (existing == null) {
            val assigned = record.copy(sequence = ++lastKeyPackageSequence)
            keyPackagesByIdentity.getOrPut(record.stablePubkey) { mutableListOf() } += assigned
            keyPackagesInOrder += assigned
            return@withLock assigned
        }
        if (existing.stablePubkey != record.stablePubkey) {
            throw KeyPackageRefInUseException()
        }
        // The incoming sequence is ignored; keeping the original one leaves the record's position
        // valid in both indexes.
        val updated = record.copy(sequence = existing.record.sequence)
        existing.records[existing.index] = updated
        // Sequences are unique and ascending in this list, so the search finds the old record's
        // slot exactly.
        keyPackagesInOrder[keyPackagesInOrder.orderIndex(updated.sequence)] = updated
        updated
    }

    /** Index of the element carrying [sequence] in the ascending global-sequence order. */
    private fun List<PublishedKeyPackageRecord>.orderIndex(sequence: Long): Int =
        binarySearch { it.sequence.compareTo(sequence) }

    /**
     * Returns a snapshot copy, so later mutations under the lock do not show through to callers.
     */
    override suspend fun listKeyPackagesForIdentity(stablePubkey: PubKey): List<PublishedKeyPackageRecord> = lock.withLock {
        keyPackagesByIdentity[stablePubkey]?.toList().orEmpty()
    }

    override suspend fun listAllKeyPackages(stablePubkeys: Collection<PubKey>?): List<PublishedKeyPackageRecord> = lock.withLock {
        keyPackagesMatching(stablePubkeys)
    }

    /**
     * Both bounds are exclusive. With sequences 1..10, after 3, before 8 and limit 2, ascending
     * gives 4,5 and descending gives 7,6.
     */
    override suspend fun pageAllKeyPackages(
        afterSequence: Long,
        beforeSequence: Long,
        limit: Int,
        stablePubkeys: Collection<PubKey>?,
        descending: Boolean,
    ): List<PublishedKeyPackageRecord> = lock.withLock {
        val matching = keyPackagesMatching(stablePubkeys)
        if (descending) {
            pageDescending(matching, afterSequence, beforeSequence, limit) { it.sequence }
        } else {
            page(matching, afterSequence, beforeSequence, limit) { it.sequence }
        }
    }

    /**
     * Null means every identity; filtering keeps the global sequence order, and the set gives
     * constant-time membership checks.
     */
    private fun keyPackagesMatching(stablePubkeys: Collection<PubKey>?): List<PublishedKeyPackageRecord> =
        when (stablePubkeys) {
            null -> keyPackagesInOrder.toList()
            else -> stablePubkeys.toSet().let { wanted -> keyPackagesInOrder.filter { it.stablePubkey in wanted } }
        }

    override suspend fun getLastKeyPackageSequence(): Long = lock.withLock { lastKeyPackageSequence }

    override suspend fun getKeyPackage(keyPackageRef: String): PublishedKeyPackageRecord? = lock.withLock {
        findKeyPackage(keyPackageRef)?.record
    }

    override suspend fun removeKeyPackage(keyPackageRef: String): PublishedKeyPackageRecord? = lock.withLock {
        removeKeyPackageLocked(keyPackageRef)
    }

    /**
     * The identifier is tried first as a key-package reference; only when no such reference exists
     * is it parsed as a public key and consumed by identity.
     */
    override suspend fun consumeKeyPackage(identifier: String): PublishedKeyPackageRecord? = lock.withLock {
        consumeByReferenceLocked(identifier) ?: PubKey.parse(identifier)?.let { consumeByIdentityLocked(it) }
    }

    // Last-resort packages are ineligible for consumption but still returnable.
    private fun consumeByReferenceLocked(keyPackageRef: String): PublishedKeyPackageRecord? {
        val located = findKeyPackage(keyPackageRef) ?: return null
        // Returned but kept, so one last-resort package can be handed out any number of times.
        if (located.record.isLastResort) return located.record
        return removeKeyPackageLocked(keyPackageRef)
    }

    // Oldest non-last-resort; otherwise the last entry is returned without being removed.
    private fun consumeByIdentityLocked(stablePubkey: PubKey): PublishedKeyPackageRecord? {
        // Null both when the identity is unknown and when its list is empty.
        val packages = keyPackagesByIdentity[stablePubkey]?.ifEmpty { return null } ?: return null
        // The first match in list order is the earliest-published one-time package.
        val oneTime = packages.firstOrNull { !it.isLastResort }
        // When only last-resort packages remain, the most recently first-published one is returned
        // and left in place.
        return when {
            oneTime != null -> removeKeyPackageLocked(oneTime.keyPackageRef)
            else -> packages.last()
        }
    }

    /**
     * Holds the owning list and index so callers can replace or remove in place without searching
     * again; it is valid only until that list changes.
     */
    private class Located(
        val stablePubkey: PubKey,
        val index: Int,
        val records: MutableList<PublishedKeyPackageRecord>,
        val record: PublishedKeyPackageRecord,
    )

    /**
     * Linear scan across all identities. References are unique store-wide because publishing
     * rejects a reference held by another identity.
     */
    private fun findKeyPackage(keyPackageRef: String): Located? {
        for ((stablePubkey, records) in keyPackagesByIdentity) {
            val index = records.indexOfFirst { it.keyPackageRef == keyPackageRef }
            if (index >= 0) return Located(stablePubkey, index, records, records[index])
        }
        return null
    }

    /**
     * Removes the record from the identity list and the global order together, and drops the
     * identity entry once it has nothing left.
     */
    private fun removeKeyPackageLocked(keyPackageRef: String): PublishedKeyPackageRecord? {
        val located = findKeyPackage(keyPackageRef) ?: return null
        located.records.removeAt(located.index)
        if (located.records.isEmpty()) keyPackagesByIdentity.remove(located.stablePubkey)
        keyPackagesInOrder.removeAt(keyPackagesInOrder.orderIndex(located.record.sequence))
        return located.record
    }

    /**
     * The caller's sequence is overwritten by the next per-target value (last 2 gives 3). Welcomes
     * are not deduplicated.
     */
    override suspend fun storeWelcome(record: WelcomeQueueRecord): WelcomeQueueRecord = lock.withLock {
        val nextSequence = (lastWelcomeSequence[record.targetStablePubkey] ?: 0L) + 1
        lastWelcomeSequence[record.targetStablePubkey] = nextSequence
        val assigned = record.copy(sequence = nextSequence)
        welcomesByIdentity.getOrPut(record.targetStablePubkey) { mutableListOf() } += assigned
        assigned
    }

    override suspend fun fetchPendingWelcomes(
        targetStablePubkey: PubKey,
        consumed: List<ConsumedWelcomeRef>,
    ): List<WelcomeQueueRecord> = lock.withLock {
        // Acknowledged welcomes are removed before the remainder is read, under one lock, so no
        // store can slip in between.
        consumePendingWelcomesLocked(targetStablePubkey, consumed)
        welcomesByIdentity[targetStablePubkey]?.toList().orEmpty()
    }

    override suspend fun consumePendingWelcomes(
        targetStablePubkey: PubKey,
        consumed: List<ConsumedWelcomeRef>,
    ): Int = lock.withLock {
        consumePendingWelcomesLocked(targetStablePubkey, consumed)
    }

    /**
     * A welcome is removed only when both its reference and createdAt match an acknowledgement.
     * Returns how many were removed.
     */
    private fun consumePendingWelcomesLocked(targetStablePubkey: PubKey, consumed: List<ConsumedWelcomeRef>): Int {
        if (consumed.isEmpty()) return 0
        val records = welcomesByIdentity[targetStablePubkey] ?: return 0
        val before = records.size
        records.removeAll { welcome ->
            consumed.any { it.keyPackageReference == welcome.keyPackageReference && it.createdAt == welcome.createdAt }
        }
        if (records.isEmpty()) welcomesByIdentity.remove(targetStablePubkey)
        return before - records.size
    }

    override suspend fun pagePendingWelcomes(
        targetStablePubkey: PubKey,
        afterSequence: Long,
        beforeSequence: Long,
        limit: Int,
    ): List<WelcomeQueueRecord> = lock.withLock {
        val records = welcomesByIdentity[targetStablePubkey] ?: return@withLock emptyList()
        page(records, afterSequence, beforeSequence, limit) { it.sequence }
    }

    override suspend fun getLastWelcomeSequence(targetStablePubkey: PubKey): Long = lock.withLock {
        lastWelcomeSequence[targetStablePubkey] ?: 0L
    }

    override suspend fun findPendingWelcomes(targetStablePubkey: PubKey, keyPackageReference: String): List<WelcomeQueueRecord> = lock.withLock {
        welcomesByIdentity[targetStablePubkey]?.filter { it.keyPackageReference == keyPackageReference }.orEmpty()
    }

    /**
     * Removes welcomes strictly older than the threshold (threshold 100 drops createdAt 99 and
     * keeps 100). A threshold of zero or less removes nothing.
     */
    override suspend fun deleteExpiredWelcomes(maxAgeThreshold: Long): Int = lock.withLock {
        var removed = 0
        if (maxAgeThreshold > 0) {
            val identities = welcomesByIdentity.iterator()
            while (identities.hasNext()) {
                val entry = identities.next()
                val before = entry.value.size
                entry.value.removeAll { it.createdAt < maxAgeThreshold }
                removed += before - entry.value.size
                if (entry.value.isEmpty()) identities.remove()
            }
        }
        removed
    }

    /**
     * A group holds at most one pending request per requester. A resubmission replaces the
     * reference and createdAt but keeps the sequence and position.
     */
    override suspend fun storeJoinRequest(record: JoinRequestRecord): JoinRequestRecord = lock.withLock {
        val records = joinRequestsByGroup.getOrPut(record.groupId) { mutableListOf() }
        val existingIndex = records.indexOfFirst { it.requesterStablePubkey == record.requesterStablePubkey }
        if (existingIndex >= 0) {
            val updated = records[existingIndex].copy(
                keyPackageRef = record.keyPackageRef,
                createdAt = record.createdAt,
            )
            records[existingIndex] = updated
            return@withLock updated
        }

        // The cap applies only to new requesters: with 100 pending, an existing requester can
        // still update while a new one is rejected.
        if (records.size >= JOIN_REQUEST_QUEUE_LIMIT) {
            throw TooManyPendingJoinRequestsException()
        }

        // Assigned only after the cap check, so a rejected request uses no sequence number.
        val nextSequence = (lastJoinRequestSequence[record.groupId] ?: 0L) + 1
        lastJoinRequestSequence[record.groupId] = nextSequence
        val assigned = record.copy(sequence = nextSequence)
        records += assigned
        assigned
    }

    override suspend fun fetchPendingJoinRequests(
        groupId: String,
        consumed: List<ConsumedJoinRequestRef>,
    ): List<JoinRequestRecord> = lock.withLock {
        fetchPendingJoinRequestsLocked(groupId, consumed)
    }

    private fun fetchPendingJoinRequestsLocked(
        groupId: String,
        consumed: List<ConsumedJoinRequestRef>,
    ): List<JoinRequestRecord> {
        consumePendingJoinRequestsLocked(groupId, consumed)
        return joinRequestsByGroup[groupId]?.toList().orEmpty()
    }

    override suspend fun consumePendingJoinRequests(
        groupId: String,
        consumed: List<ConsumedJoinRequestRef>,
    ): Int = lock.withLock {
        consumePendingJoinRequestsLocked(groupId, consumed)
    }

    /**
     * Matching also on createdAt means an acknowledgement of an older submission does not remove
     * the requester's newer one.
     */
    private fun consumePendingJoinRequestsLocked(groupId: String, consumed: List<ConsumedJoinRequestRef>): Int {
        if (consumed.isEmpty()) return 0
        val records = joinRequestsByGroup[groupId] ?: return 0
        val before = records.size
        records.removeAll { request ->
            consumed.any { it.requesterStablePubkey == request.requesterStablePubkey && it.createdAt == request.createdAt }
        }
        if (records.isEmpty()) joinRequestsByGroup.remove(groupId)
        return before - records.size
    }

    override suspend fun pagePendingJoinRequests(
        groupId: String,
        afterSequence: Long,
        beforeSequence: Long,
        limit: Int,
    ): List<JoinRequestRecord> = lock.withLock {
        val records = joinRequestsByGroup[groupId] ?: return@withLock emptyList()
        page(records, afterSequence, beforeSequence, limit) { it.sequence }
    }

    override suspend fun getLastJoinRequestSequence(groupId: String): Long = lock.withLock {
        lastJoinRequestSequence[groupId] ?: 0L
    }

    override suspend fun fetchManyPendingJoinRequests(
        groups: List<String>,
        consumed: List<ConsumedJoinRequestWithGroupRef>,
    ): List<JoinRequestRecord> = lock.withLock {
        // Acknowledgements are regrouped per group; those for groups absent from the list are
        // ignored.
        val consumedByGroup = consumed.groupBy { it.groupId }
            .mapValues { (_, refs) -> refs.map { ConsumedJoinRequestRef(it.requesterStablePubkey, it.createdAt) } }
        // Results are concatenated in the order the groups were listed.
        buildList {
            groups.forEach { group ->
                addAll(fetchPendingJoinRequestsLocked(group, consumedByGroup[group].orEmpty()))
            }
        }
    }

    override suspend fun findPendingJoinRequest(groupId: String, requesterStablePubkey: PubKey): JoinRequestRecord? = lock.withLock {
        joinRequestsByGroup[groupId]?.find { it.requesterStablePubkey == requesterStablePubkey }
    }

    /**
     * Same rule as for welcomes: strictly older than the threshold, and none when it is zero or
     * less.
     */
    override suspend fun deleteExpiredJoinRequests(maxAgeThreshold: Long): Int = lock.withLock {
        var removed = 0
        if (maxAgeThreshold > 0) {
            val groups = joinRequestsByGroup.iterator()
            while (groups.hasNext()) {
                val entry = groups.next()
                val before = entry.value.size
                entry.value.removeAll { it.createdAt < maxAgeThreshold }
                removed += before - entry.value.size
                if (entry.value.isEmpty()) groups.remove()
            }
        }
        removed
    }

    override suspend fun appendGroupMessage(
        groupId: String,
        opaqueMessage: ByteArray,
        createdAt: Long,
    ): GroupMessageRecord = lock.withLock {
        // A group's first message creates its log, so its cursors start at 1 and rise by one per
        // append.
        val log = groups.getOrPut(groupId) { GroupLog(groupId) }
        val stored = GroupMessageRecord(
            cursor = log.nextCursor,
            groupId = groupId,
            opaqueMessage = opaqueMessage,
            createdAt = createdAt,
        )
        log.nextCursor += 1
        log.messages += stored
        stored
    }

    /**
     * Returns messages after afterCursor and before beforeCursor, both exclusive, oldest first.
     */
    override suspend fun fetchGroupMessages(input: FetchGroupMessagesInput): List<GroupMessageRecord> = lock.withLock {
        fetchGroupMessagesLocked(input)
    }

    /**
     * Absent bounds become open ones; an absent afterCursor becomes 0, which excludes nothing
     * since cursors start at 1.
     */
    private fun fetchGroupMessagesLocked(input: FetchGroupMessagesInput): List<GroupMessageRecord> {
        val log = groups[input.groupId] ?: return emptyList()
        return page(
            log.messages,
            afterKey = input.afterCursor ?: 0L,
            beforeKey = input.beforeCursor ?: Long.MAX_VALUE,
            limit = input.limit ?: Int.MAX_VALUE,
        ) { it.cursor }
    }

    // Newest-first window over a key-sorted list: walks backward from just below the
    // (exclusive) ceiling down to the (exclusive) floor, so the result is already
    // newest-first with no reversal or second allocation.
    private fun <T> pageDescending(items: List<T>, afterKey: Long, beforeKey: Long, limit: Int, key: (T) -> Long): List<T> {
        val matched = mutableListOf<T>()
        if (limit <= 0) return matched
        // With keys [2,4,6,8] and beforeKey 6, the search finds index 2 and the walk starts at 4;
        // with beforeKey 5, the insertion point is also 2. The walk stops at afterKey or at the
        // limit.
        var index = items.binarySearch { key(it).compareTo(beforeKey) }
        if (index < 0) index = -(index + 1)
        for (i in index - 1 downTo 0) {
            if (matched.size >= limit) break
            val item = items[i]
            if (key(item) <= afterKey) break
            matched += item
        }
        return matched
    }

    private fun <T> page(items: List<T>, afterKey: Long, beforeKey: Long, limit: Int, key: (T) -> Long): List<T> {
        val matched = mutableListOf<T>()
        if (limit <= 0) return matched
        // With keys [2,4,6,8], afterKey 4 is found at 1 so scanning starts at 2; afterKey 5 gives
        // the insertion point 2 as well. The scan then stops at beforeKey or at the limit.
        var index = items.binarySearch { key(it).compareTo(afterKey) }
        index = if (index >= 0) index + 1 else -(index + 1)
        for (i in index until items.size) {
            if (matched.size >= limit) break
            val item = items[i]
            if (key(item) >= beforeKey) break
            matched += item
        }
        return matched
    }

    /**
     * Each input is paged with its own bounds and limit, and results are concatenated in input
     * order.
     */
    override suspend fun fetchManyGroupMessages(groups: List<FetchGroupMessagesInput>): List<GroupMessageRecord> = lock.withLock {
        buildList {
            groups.forEach { addAll(fetchGroupMessagesLocked(it)) }
        }
    }

    /**
     * Null for a group never appended to; otherwise the cursor of its latest message.
     */
    override suspend fun getGroupRouting(groupId: String): GroupRoutingRecord? = lock.withLock {
        groups[groupId]?.let { GroupRoutingRecord(groupId = it.groupId, lastMessageCursor = it.lastMessageCursor) }
    }

    /**
     * Does nothing, and all stored state stays usable afterwards.
     */
    override fun close() = Unit

    /**
     * nextCursor is the cursor the next append will receive, so lastMessageCursor is the latest
     * one issued.
     */
    private class GroupLog(val groupId: String) {
        var nextCursor = 1L
        val messages = mutableListOf<GroupMessageRecord>()
        val lastMessageCursor: Long
            get() = nextCursor - 1
    }

    private companion object {
        // Maximum number of pending join requests kept per group.
        const val JOIN_REQUEST_QUEUE_LIMIT = 100
    }
}
