package tools.relay.newlay.core.wire

import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.FilterCodec
import tools.relay.newlay.core.codec.FilterParseResult
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.core.codec.appendJsonString
import tools.relay.newlay.core.codec.splitTopLevelJsonArray

/**
 * Client→relay frames.
 *
 * [Unknown] preserves frames it does not recognize exactly as received.
 */
sealed class ClientMessage {
    /** An event: `["EVENT", event]`. */
    class Event(val event: tools.relay.newlay.core.Event) : ClientMessage()

    /** Open a subscription: `["REQ", subId, filter...]`. */
    class Req(val subId: String, val filters: List<Filter>) : ClientMessage()

    /**
     * Close a subscription: `["CLOSE", subId]`.
     */
    class Close(val subId: String) : ClientMessage()

    /** One-shot count: `["COUNT", subId, filter...]`. */
    class Count(val subId: String, val filters: List<Filter>) : ClientMessage()

    /** An auth event: `["AUTH", event]`. */
    class Auth(val event: tools.relay.newlay.core.Event) : ClientMessage()

    /**
     * Open a negentropy sync session: `["NEG-OPEN", subId, filter,
     * initialMsgHex]`. [initialMsgHex] is the opaque negentropy client message as lowercase
     * hex.
     */
    class NegOpen(val subId: String, val filter: Filter, val initialMsgHex: String) : ClientMessage()

    /**
     * A negentropy continuation: `["NEG-MSG", subId, hex]` ([hex] lowercase hex).
     */
    class NegMsg(val subId: String, val hex: String) : ClientMessage()

    /** Close a negentropy session: `["NEG-CLOSE", subId]`. */
    class NegClose(val subId: String) : ClientMessage()

    /**
     * A frame this decoder does not recognize, preserved exactly as received
     * ([raw]).
     */
    class Unknown(val raw: String) : ClientMessage()

    /**
     * Result of [decode]. A frame is either well-formed ([Ok]) or too malformed
     * to use ([Malformed]).
     */
    sealed class DecodeResult {
        /**
         * Carries a fully validated message; Unknown frames also arrive as Ok.
         */
        class Ok(val message: ClientMessage) : DecodeResult()
        /**
         * Reason texts are human-readable and not a stable contract.
         */
        class Malformed(
            val reason: String,
            /**
             * The event id a malformed `EVENT`/`AUTH` frame *claimed*, if its
             * payload was an object carrying a string `"id"`, or the declared id
             * when it did not match the canonical id. Null when no id can be read.
             */
            val claimedEventId: String? = null,
        ) : DecodeResult()
    }

    /**
     * decode and encode are meant to round-trip: every decoded message re-encodes to the same
     * verb, subscription id and payload shape.
     */
    companion object {
        /**
         * Decode a client→relay frame.
         *
         * *Never throws.* A frame that is not a JSON array, is empty, has a
         * non-string verb token, has the wrong number of elements, or whose
         * subscription id, filter, event or negentropy payload is invalid,
         * decodes to [DecodeResult.Malformed].
         *
         * An unrecognized verb token decodes to [Unknown] carrying the frame
         * raw.
         */
        fun decode(raw: String): DecodeResult = try {
            // Any exception from the codecs or splitting is folded into a generic Malformed, so
            // callers can rely on decode never throwing.
            decodeChecked(raw)
        } catch (e: Exception) {
            // No claimed id is attached here, because a failure this deep gives no trustworthy
            // payload to read one from.
            DecodeResult.Malformed("unprocessable message")
        }

        private fun decodeChecked(raw: String): DecodeResult {
            val elements = splitTopLevelJsonArray(raw) ?: return DecodeResult.Malformed("message is not a JSON array")
            if (elements.isEmpty()) return DecodeResult.Malformed("empty message")
            // The verb must be a JSON string; a bare token or number fails here rather than
            // falling through to Unknown.
            val tag = parseJsonStringLiteral(elements[0]) ?: return DecodeResult.Malformed("message type is not a string")
            return when (tag) {
                "EVENT" -> {
                    if (elements.size != 2) return DecodeResult.Malformed("EVENT takes exactly one payload")
                    // Element count is checked first, so trailing extras like ["EVENT", e, x] are
                    // rejected before any event parsing is attempted.
                    decodeEventPayload(elements[1]) { ClientMessage.Event(it) }
                }
                "AUTH" -> {
                    if (elements.size != 2) return DecodeResult.Malformed("AUTH takes exactly one payload")
                    decodeEventPayload(elements[1]) { ClientMessage.Auth(it) }
                }
                "REQ" -> decodeSubWithFilters(elements) { subId, filters -> ClientMessage.Req(subId, filters) }
                "COUNT" -> decodeSubWithFilters(elements) { subId, filters -> ClientMessage.Count(subId, filters) }
                "CLOSE" -> {
                    if (elements.size != 2) return DecodeResult.Malformed("CLOSE takes exactly a subscription id")
                    val subId = decodeSubId(elements[1]) ?: return DecodeResult.Malformed("invalid subscription id")
                    DecodeResult.Ok(ClientMessage.Close(subId))
                }
                "NEG-OPEN" -> {
                    if (elements.size != 4) return DecodeResult.Malformed("NEG-OPEN takes subId, filter, initial message")
                    val subId = decodeSubId(elements[1]) ?: return DecodeResult.Malformed("invalid subscription id")
                    // The filter is parsed before the hex payload, so a frame with both a bad
                    // filter and bad hex reports the filter.
                    when (val filter = FilterCodec.parse(elements[2])) {
                        is FilterParseResult.Ok -> {
                            val msg = decodeHexPayload(elements[3]) ?: return DecodeResult.Malformed("invalid negentropy message")
                            DecodeResult.Ok(ClientMessage.NegOpen(subId, filter.filter, msg))
                        }
                        is FilterParseResult.Malformed -> DecodeResult.Malformed("invalid filter: ${filter.reason}")
                    }
                }
                "NEG-MSG" -> {
                    if (elements.size != 3) return DecodeResult.Malformed("NEG-MSG takes subId and message")
                    val subId = decodeSubId(elements[1]) ?: return DecodeResult.Malformed("invalid subscription id")
                    val msg = decodeHexPayload(elements[2]) ?: return DecodeResult.Malformed("invalid negentropy message")
                    DecodeResult.Ok(ClientMessage.NegMsg(subId, msg))
                }
                "NEG-CLOSE" -> {
                    if (elements.size != 2) return DecodeResult.Malformed("NEG-CLOSE takes exactly a subscription id")
                    val subId = decodeSubId(elements[1]) ?: return DecodeResult.Malformed("invalid subscription id")
                    DecodeResult.Ok(ClientMessage.NegClose(subId))
                }
                else -> DecodeResult.Ok(ClientMessage.Unknown(raw))
            }
        }

        /** Decode an `EVENT`/`AUTH` payload element, recovering the claimed id on failure. */
        private fun decodeEventPayload(
            payload: String,
            wrap: (tools.relay.newlay.core.Event) -> ClientMessage,
        ): DecodeResult = when (val parsed = EventCodec.parse(payload)) {
            is ParseResult.Ok -> DecodeResult.Ok(wrap(parsed.event))
            is ParseResult.Malformed -> DecodeResult.Malformed(
                "invalid event: ${parsed.reason}",
                claimedEventId = extractClaimedId(payload),
            )
            is ParseResult.IdMismatch -> DecodeResult.Malformed(
                "invalid event: id does not match",
                claimedEventId = parsed.declared.hex,
            )
        }

        /** Decode a `REQ`/`COUNT` frame: a subscription id followed by at least one filter. */
        private fun decodeSubWithFilters(
            parts: List<String>,
            wrap: (String, List<Filter>) -> ClientMessage,
        ): DecodeResult {
            // Fewer than 3 elements means no filter at all; ["REQ","s"] is rejected rather than
            // becoming an empty filter list.
            if (parts.size < 3) return DecodeResult.Malformed("expected a subscription id and at least one filter")
            val subId = decodeSubId(parts[1]) ?: return DecodeResult.Malformed("invalid subscription id")
            // Capacity is the filter count, e.g. 5 elements gives 3 filters.
            val filters = ArrayList<Filter>(parts.size - 2)
            for (i in 2 until parts.size) {
                // The first bad filter aborts the whole frame; later filters are never parsed and
                // no partial list is returned.
                when (val parsed = FilterCodec.parse(parts[i])) {
                    is FilterParseResult.Ok -> filters += parsed.filter
                    is FilterParseResult.Malformed -> return DecodeResult.Malformed("invalid filter: ${parsed.reason}")
                }
            }
            // Filters keep the order they had in the frame.
            return DecodeResult.Ok(wrap(subId, filters))
        }

        /** Encode a client→relay frame as a JSON string; [Unknown] frames are returned as received. */
        fun encode(message: ClientMessage): String = when (message) {
            is Event -> "[\"EVENT\"," + EventCodec.serializeForClient(message.event) + "]"
            is Auth -> "[\"AUTH\"," + EventCodec.serializeForClient(message.event) + "]"
            is Req -> encodeSubWithFilters("REQ", message.subId, message.filters)
            is Count -> encodeSubWithFilters("COUNT", message.subId, message.filters)
            is Close -> buildString {
                append("[\"CLOSE\",")
                appendJsonString(message.subId)
                append(']')
            }
            is NegOpen -> buildString {
                append("[\"NEG-OPEN\",")
                appendJsonString(message.subId)
                append(',')
                // The filter is emitted as raw JSON, not quoted, because FilterCodec already
                // produces an object literal.
                append(FilterCodec.encodeToString(message.filter))
                append(',')
                // The hex is written as a JSON string unchanged; decode accepts only lowercase
                // hex, so uppercase here would not decode back.
                appendJsonString(message.initialMsgHex)
                append(']')
            }
            is NegMsg -> buildString {
                append("[\"NEG-MSG\",")
                appendJsonString(message.subId)
                append(',')
                appendJsonString(message.hex)
                append(']')
            }
            is NegClose -> buildString {
                append("[\"NEG-CLOSE\",")
                appendJsonString(message.subId)
                append(']')
            }
            is Unknown -> message.raw
        }

        private fun encodeSubWithFilters(
            verb: String,
            subId: String,
            filters: List<Filter>,
        ): String {
            return buildString {
                // The verb is appended without escaping, so it must be a plain literal like REQ or
                // COUNT with no quote or backslash.
                append("[\"").append(verb).append("\",")
                appendJsonString(subId)
                // Each filter is preceded by a comma, giving ["REQ","s",{...},{...}]; an empty
                // list would produce ["REQ","s"], which decode rejects.
                filters.forEach {
                    append(',')
                    append(FilterCodec.encodeToString(it))
                }
                append(']')
            }
        }
    }
}
