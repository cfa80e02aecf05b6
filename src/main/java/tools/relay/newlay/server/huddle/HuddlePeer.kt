package tools.relay.newlay.server.huddle

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/** One connected peer in a room, identified within the room by its peer index and epoch. */
class HuddlePeer(
    val admissionId: String,
    val pubkeyHex: String,
    val peerIndex: Int,
    val epoch: Int) {
  // Binary audio is a fan-out shock absorber: drop oldest under pressure.
  // Control lifecycle must not be dropped, so that queue is bounded and fatal
  // when overfull.
  internal val audio = Channel<ByteArray>(AUDIO_QUEUE_CAPACITY, BufferOverflow.DROP_OLDEST)
  /**
   * Default suspension on send is avoided by callers using trySend, so a full queue reports
   * failure instead of blocking the broadcaster.
   */
  internal val ctrl = Channel<String>(CTRL_QUEUE_CAPACITY)

  companion object {
    // With DROP_OLDEST, a slow reader keeps only the newest 32 frames; sends never fail while
    // open.
    const val AUDIO_QUEUE_CAPACITY = 32
    const val CTRL_QUEUE_CAPACITY = 32
  }
}
