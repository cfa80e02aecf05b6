package tools.relay.newlay.server.huddle

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Authoritative conference room state.
 *
 * Holds the immutable current membership snapshot and a monotonically increasing revision.
 */
class HuddleRoom(
    /** Admission ceiling for the number of peers in the room. */
    private val maxPeers: Int,
    private val newAdmissionId: () -> String
) {
  // ONE coroutine lock guards all structural peer/state mutation, making admission
  // and removal linearizable. No platform monitors are held across suspension.
  private val mutex = Mutex()

  // Copy-on-write(ish): structural changes build a new immutable array and publish it
  // via @Volatile. The frame fan-out and the control broadcaster read the
  // CURRENT array lock-FREE — no per-frame lock. We take the mutex ONLY to
  // replace this array (add/remove/end), never to iterate it.

  /** Current immutable membership snapshot, plus its revision. */
  @Volatile private var live: RoomSnapshot = RoomSnapshot.EMPTY
  /** Per-index epoch, bumped each time an index is reused by a new peer. */
  private val indexUsed = BooleanArray(MAX_PEER_INDEXES)
  private val indexSeen = BooleanArray(MAX_PEER_INDEXES)
  private val epochs = IntArray(MAX_PEER_INDEXES)
  private var nextCandidate = 0
  private var pinnedVersion: Int? = null
  private var revision = 0L
  private var ended = false

  suspend fun addPeer(pubkeyHex: String, requestedVersion: Int): Admission = mutex.withLock {
    if (ended) return@withLock Admission.Ended
    if (live.peers.size >= maxPeers) return@withLock Admission.Full
    // Index allocation precedes the version check, but nothing is marked used until after it, so a
    // mismatch leaks no index.
    val peerIndex = allocateIndex() ?: return@withLock Admission.Full
    val pinned = pinnedVersion
    if (pinned != null && pinned != requestedVersion)
        return@withLock Admission.VersionMismatch(pinned, requestedVersion)
    // The first admitted peer pins the version for the room's lifetime; removals never unpin it.
    if (pinned == null) pinnedVersion = requestedVersion
    // Epoch wraps to 8 bits: 255 + 1 gives 0. A first use of an index keeps epoch 0, so stale
    // frames from a previous holder can be told apart.
    val epoch = if (indexSeen[peerIndex]) (epochs[peerIndex] + 1) and 0xFF else epochs[peerIndex]
    indexSeen[peerIndex] = true
    epochs[peerIndex] = epoch
    indexUsed[peerIndex] = true
    revision += 1
    val peer = HuddlePeer(newAdmissionId(), pubkeyHex, peerIndex, epoch)
    publish(live.peers + peer)
    Admission.Ok(peer, revision)
  }

  private fun allocateIndex(): Int? {
    for (offset in 0 until MAX_PEER_INDEXES) {
      // Round-robin from the last allocation delays reuse of a just-freed index, e.g. freeing 3
      // while nextCandidate is 7 gives 7 next, not 3.
      val candidate = (nextCandidate + offset) % MAX_PEER_INDEXES
      if (!indexUsed[candidate]) {
        nextCandidate = (candidate + 1) % MAX_PEER_INDEXES
        return candidate
      }
    }
    return null
  }

  suspend fun removePeer(peer: HuddlePeer): RemovalDelta? = mutex.withLock { removeLocked(peer) }

  /** Atomic pair for the socket owner: lifecycle removal and end-judgement cannot interleave. */
  suspend fun removePeerAndCheckEnded(peer: HuddlePeer): Pair<RemovalDelta?, Boolean> =
      mutex.withLock {
        val delta = removeLocked(peer)
        // Only a removal that actually happened can end the room, so a duplicate removal of an
        // already gone peer returns (null, false).
        val end = delta != null && live.peers.isEmpty()
        if (end) ended = true
        delta to end
      }

  private fun removeLocked(peer: HuddlePeer): RemovalDelta? {
    // Identity comparison, so a different peer object with the same index is not removed.
    if (live.peers.none { it === peer }) return null
    indexUsed[peer.peerIndex] = false
    revision += 1
    // The snapshot is replaced before the queues close, so lock-free broadcasters stop picking
    // this peer up.
    publish(live.peers.filterNot { it === peer }.toTypedArray())
    // Idempotent close; wakes the owner sender if it was parked in receive().
    peer.audio.close()
    peer.ctrl.close()
    return RemovalDelta(peer, revision)
  }

  /** Lifts the end fence so the room can admit peers again. */
  suspend fun clearEnded() = mutex.withLock { ended = false }

  /** Room-wide shutdown: fence future admissions and wake all owner senders. */
  suspend fun markEnded() = mutex.withLock {
    ended = true
    for (peer in live.peers) {
      peer.audio.close()
      peer.ctrl.close()
    }
    // Revision is not bumped here, so the empty snapshot keeps the last revision.
    publish(emptyArray())
  }
  private fun publish(peers: Array<HuddlePeer>) {
    live = RoomSnapshot(peers = peers, revision = revision)
  }

  /**
   * The hot path: broadcast one inbound media frame, prefixed with the sender's index, to every
   * OTHER peer.
   */
  fun broadcastFrame(sender: HuddlePeer, frame: ByteArray) {
    val s = live
    // A lone peer has nobody to send to, so the prefixed copy is skipped.
    if (s.peers.size < 2) return
    val out = HuddleWire.prefixed(sender.peerIndex, frame)
    // One shared array goes to every receiver; receivers must not mutate it.
    for (r in s.peers) if (r !== sender) r.audio.trySend(out)  // lock-free; oldest dropped if full
  }

  /** Control fan-out to all peers. Lock-free read of the live snapshot. */
  fun broadcastControl(json: String) {
    val s = live
    for (r in s.peers) if (r.ctrl.trySend(json).isFailure) {
      // Control must never be lost silently: closing the queue makes the
      // peer's sender fail and clean up.
      r.ctrl.close()
    }
  }

  /** Current roster sorted by peer index, with its revision. */
  fun rosterSnapshot(): RoomSnapshot {
    val s = live
    // Sorting copies the array, leaving the published snapshot untouched.
    return RoomSnapshot(s.peers.sortedBy { it.peerIndex }.toTypedArray(), s.revision)
  }

  fun isEmpty(): Boolean = live.peers.isEmpty()

  companion object {
    const val MAX_PEER_INDEXES = 255
  }
}
