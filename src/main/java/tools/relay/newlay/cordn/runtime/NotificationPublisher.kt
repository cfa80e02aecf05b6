package tools.relay.newlay.cordn.runtime

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import tools.relay.newlay.client.OkResult
import tools.relay.newlay.cordn.crypto.Nip44
import tools.relay.newlay.cordn.protocol.GiftWrap
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.crypto.RelayIdentity

/**
 * Publishes progress notifications for [request] as kind 25910 events, gift wrapped unless [wrapKind]
 * is null, and delivers the final response either as one event or as a CEP-22 oversized transfer.
 */
internal class NotificationPublisher(
  private val identity: RelayIdentity,
  private val request: Event,
  private val wrapKind: Int?,
  private val nowSeconds: () -> Long,
  private val maxWrapPlaintextBytes: Int,
  private val wrapTags: () -> List<List<String>>,
  private val capabilityTags: suspend () -> List<List<String>>,
  private val allCapabilityTags: List<List<String>>,
  private val send: suspend (Event) -> OkResult,
  private val beforePublish: (suspend (JsonObject) -> Unit)? = null,
  private val log: (String) -> Unit = {},
) : StreamTransport {
  companion object {
    const val PLAINTEXT_WHOLE_LIMIT = 120_000 // largest whole frame published unwrapped
    const val PIECE_LIMIT = 48_000 // each CEP-22 piece (chunk frames, start/end notifications)
    const val INTERNAL_ERROR = -32603 // JSON-RPC internal error code

    // progress value used to size the chunk frame template
    private const val WORST_CASE_PROGRESS = 999_999_999L
  }

  // Lazy because wrapKind!! throws when unwrapped; only the wrapped branch of
  // publishedBytesOfInner reads it.
  private val wrapOverhead: Int by lazy {
    // An all-zero 32-byte key and empty content give the wrap's fixed cost, which excludes the
    // encrypted payload.
    unsignedBytes(
      pubkey = PubKey(ByteArray(32)),
      kind = wrapKind!!,
      tags = listOf(listOf("p", request.pubkey.hex)) + wrapTags(),
      content = "",
    )
  }

  // A whole frame is capped by PLAINTEXT_WHOLE_LIMIT when unwrapped, by the wrap's plaintext cap otherwise.
  override val wholeChunkLimit = if (wrapKind == null) PLAINTEXT_WHOLE_LIMIT else maxWrapPlaintextBytes

  // Largest CEP-22 piece whose inner notification is published within PIECE_LIMIT.
  override val pieceChunkLimit: Int by lazy { largestInnerWithin(PIECE_LIMIT) }

  // Inner event size of the frame with all capability tags on it.
  override fun eventBytes(frame: JsonObject): Int = innerBytes(content(frame), allCapabilityTags)

  // Every notification points back to the requester and the request it answers.
  private fun tags(extraTags: List<List<String>>) =
    listOf(listOf("p", request.pubkey.hex), listOf("e", request.id.hex)) + extraTags

  private fun content(frame: JsonObject) =
    Json.encodeToString(
      JsonObject.serializer(),
      buildJsonObject {
        put("jsonrpc", "2.0")
        put("method", "notifications/progress")
        put("params", frame)
      },
    )

  fun event(
    content: String,
    extraTags: List<List<String>>,
  ): Event {
    val createdAt = nowSeconds()
    // The inner event and its wrap share one timestamp.
    val inner = identity.signEvent(createdAt, 25910, tags(extraTags), content)
    return if (wrapKind == null) inner else GiftWrap.wrap(inner, request.pubkey, wrapKind, createdAt, extraTags = wrapTags())
  }

  /** The notification event carrying [frame], tagged with [capTags]. */
  fun build(
    frame: JsonObject,
    capTags: List<List<String>>,
  ) = event(content(frame), capTags)

  // Published size of an event with this content and tags, or null when it exceeds the wrap's plaintext cap.
  fun publishedBytes(
    content: String,
    extraTags: List<List<String>>,
  ): Int? = publishedBytesOfInner(innerBytes(content, extraTags))

  private fun innerBytes(
    content: String,
    extraTags: List<List<String>>,
  ) = unsignedBytes(identity.pubkey, 25910, tags(extraTags), content)

  override suspend fun publish(frame: JsonObject) {
    // A hook that throws stops the frame before anything is sent.
    beforePublish?.invoke(frame)
    val result = send(build(frame, capabilityTags()))
    if (!result.accepted) throw StreamPublishException("Relay refused the frame: ${result.message}")
  }

  // The largest inner event size whose published event is still within [limit] bytes, by binary search.
  private fun largestInnerWithin(limit: Int): Int {
    var lo = 0
    // When wrapped, any inner size above maxWrapPlaintextBytes maps to null, so the search never
    // needs to go higher.
    var hi = if (wrapKind == null) limit else maxWrapPlaintextBytes
    while (lo < hi) {
      // Rounding the midpoint up keeps the loop moving: with hi = lo + 1, rounding down would pick
      // lo again and never finish.
      val mid = (lo + hi + 1) / 2
      val size = publishedBytesOfInner(mid)
      if (size == null || size > limit) hi = mid - 1 else lo = mid
    }
    return lo
  }

  // Published size for an inner event of [innerBytes]: the wrap overhead plus the base64 NIP-44 payload
  // (version, nonce, length prefix, padded plaintext and MAC), or null when it exceeds the plaintext cap.
  private fun publishedBytesOfInner(innerBytes: Int): Int? =
    if (wrapKind == null) {
      innerBytes
    } else if (innerBytes > maxWrapPlaintextBytes) {
      null
    } else {
      val paddedLen = Nip44.calcPaddedLen(innerBytes)
      // The NIP-44 payload is the padded plaintext plus 67 bytes (version 1, nonce 32, length
      // prefix 2, MAC 32), and +2 rounds base64 up to whole 4-char groups. Example: paddedLen 32
      // gives 99 bytes, (32 + 69) / 3 * 4 = 132 chars.
      wrapOverhead + (paddedLen + 69) / 3 * 4
    }

  fun oversizedFrames(
    serialized: String,
    progressToken: JsonPrimitive,
  ): List<JsonObject> {
    // Shrink the chunk body length until the largest chunk frame fits within pieceChunkLimit.
    var bodyLen = pieceChunkLimit - eventBytes(Cep22.chunkFrame(progressToken, WORST_CASE_PROGRESS, ""))
    // Below 16 bytes of body the frame overhead leaves no room, so the transfer is given up.
    while (bodyLen >= 16) {
      val messages = Cep22.buildFrames(serialized, progressToken, Cep22.splitByCost(serialized, bodyLen, ChunkCost::of))
      // The first and last messages are the start and end frames, which are checked separately
      // below.
      val largestChunk = messages.subList(1, messages.size - 1).maxOfOrNull { eventBytes(it) } ?: 0
      if (largestChunk <= pieceChunkLimit) {
        // The start and end frames must also be published within PIECE_LIMIT.
        listOf(messages.first(), messages.last()).forEach { frame ->
          val size = publishedBytes(content(frame), allCapabilityTags)
          if (size == null || size > PIECE_LIMIT) throw IllegalArgumentException("CEP-22 start or end frame is over $PIECE_LIMIT bytes")
        }
        return messages
      }
      // largestChunk is above pieceChunkLimit here, so bodyLen always shrinks and the loop ends.
      bodyLen -= largestChunk - pieceChunkLimit // shrink by the overshoot until every chunk fits
    }
    throw IllegalArgumentException("progress token too large for a CEP-22 chunk")
  }

  // Delivers the finished response as a CEP-22 oversized transfer when the request carried a progress
  // token and the response either won't fit in one wrap or the client supports oversized transfers and
  // it exceeds PIECE_LIMIT; otherwise as one event, or as a JSON-RPC error when it cannot fit.
  /**
   * [responseTags] are what the whole reply event carries; only the capability tags ride on the
   * transfer frames.
   */
  suspend fun reply(
    responseJson: String,
    responseTags: List<List<String>>,
    requestId: JsonElement,
    progressToken: JsonPrimitive?,
    clientSupportsOversized: Boolean,
  ) {
    // Sized with every capability tag as a worst case, because capabilityTags() is read again at
    // send time.
    val replyBytes = publishedBytes(responseJson, (responseTags + allCapabilityTags).distinct())
    // Without a progress token there is no way to chunk, so an oversized reply falls through to
    // the error below.
    if (progressToken != null && (replyBytes == null || (clientSupportsOversized && replyBytes > PIECE_LIMIT))) {
      return replyChunked(responseJson, requestId, progressToken)
    }
    if (replyBytes == null) {
      val innerBytes = innerBytes(responseJson, responseTags)
      log(
        "cordn response for ${request.id.hex.take(12)} is $innerBytes bytes, over the $maxWrapPlaintextBytes-byte NIP-44 wrap cap, " +
          "and the request carried no progress token: replying with a JSON-RPC error",
      )
      return replyWhole(
        errorJson(
          requestId,
          "Response is $innerBytes bytes, over the $maxWrapPlaintextBytes-byte NIP-44 encrypted-transport cap; " +
            "retry with a progress token so it can be delivered as a CEP-22 oversized transfer",
        ),
        emptyList(),
      )
    }
    return replyWhole(responseJson, responseTags)
  }

  private suspend fun replyWhole(
    json: String,
    responseTags: List<List<String>>,
  ) {
    // Reply failures are logged, not thrown. CancellationException is rethrown so coroutine
    // cancellation still propagates.
    try {
      // distinct() drops capability tags that responseTags already carries.
      val result = send(event(json, (responseTags + capabilityTags()).distinct()))
      if (!result.accepted) log("cordn response rejected by relay: ${result.message}")
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      log("cordn response publish failed: ${error.message}")
    }
  }

  private suspend fun replyChunked(
    responseJson: String,
    requestId: JsonElement,
    token: JsonPrimitive,
  ) {
    val failure: String? =
      try {
        val frames = oversizedFrames(responseJson, token)
        var failed: String? = null
        for ((i, frame) in frames.withIndex()) {
          try {
            publish(frame)
          } catch (error: CancellationException) {
            throw error
          } catch (error: Exception) {
            // The first failed frame stops the transfer and the remaining frames are not sent.
            failed = "frame ${i + 1} of ${frames.size} not delivered: ${error.message}"
            break
          }
        }
        failed
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        "cannot be framed: ${error.message}"
      }
    // The transfer failed: answer the request with a JSON-RPC error instead.
    if (failure == null) return
    val errorJson = errorJson(requestId, "Oversized response transfer failed: $failure")
    val delivered =
      try {
        // The error reply carries only capability tags, since responseTags belong to the
        // undelivered response.
        send(event(errorJson, capabilityTags())).accepted
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        false
      }
    log(
      "cordn oversized response for ${request.id.hex.take(12)} stopped, $failure; " +
        if (delivered) "answered with a JSON-RPC error" else "the JSON-RPC error was not delivered either",
    )
  }

  private fun errorJson(
    requestId: JsonElement,
    message: String,
  ) = Json.encodeToString(
    JsonObject.serializer(),
    buildJsonObject {
      put("jsonrpc", "2.0")
      put("id", requestId)
      putJsonObject("error") {
        put("code", INTERNAL_ERROR)
        put("message", message)
      }
    },
  )

  // The zero id and signature have the same encoded length as real ones, so the count matches the
  // signed event.
  private fun unsignedBytes(
    pubkey: PubKey,
    kind: Int,
    tags: List<List<String>>,
    content: String,
  ) = EventCodec
    .serializeForClient(
      Event(
        id = EventId(ByteArray(32)),
        pubkey = pubkey,
        createdAt = nowSeconds(),
        kind = kind,
        tags = tags,
        content = content,
        sig = ByteArray(64),
        null,
      ),
    ).encodeToByteArray()
    .size
}
