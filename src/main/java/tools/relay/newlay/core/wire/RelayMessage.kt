/*
 * Models the messages a relay sends to a client as a sealed hierarchy and converts them to and
 * from JSON array text. decode splits the raw text into top-level element strings and reads the
 * first one as the type tag. A branch for each type then checks the exact element count and parses
 * each element with literal helpers, returning a DecodeResult instead of throwing. encode builds
 * the array text by hand with a fixed field order for each variant. Event bodies go through
 * EventCodec in both directions.
 */
package tools.relay.newlay.core.wire

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.core.codec.appendJsonString
import tools.relay.newlay.core.codec.integralField
import tools.relay.newlay.core.codec.splitTopLevelJsonArray

/**
 * A relay -> client message.
 */
sealed class RelayMessage {
    /** An event delivered for a subscription. */
    class Event(val subId: String, val event: tools.relay.newlay.core.Event) : RelayMessage()

    /** The outcome of an EVENT publish for the event id. */
    class Ok(
        val eventIdHex: String,
        val accepted: Boolean,
        val message: String,
    ) : RelayMessage()

    /** End of a subscription's stored events. */
    class Eose(val subId: String) : RelayMessage()

    /** A subscription was refused or closed. */
    class Closed(val subId: String, val message: String) : RelayMessage()

    /** A human-readable relay notice. */
    class Notice(val message: String) : RelayMessage()

    /** The AUTH challenge for this connection. */
    class Auth(val challenge: String) : RelayMessage()

    /**
     * A COUNT result. [approximate] is `null` when the relay omitted the
     * field; [hll] is `null` when absent.
     */
    class Count(
        val subId: String,
        val count: Long,
        val approximate: Boolean? = null,
        val hll: String? = null,
    ) : RelayMessage()

    /**
     * A limitation frame carrying relay limits as a JSON [payload].
     */
    class Limits(val payload: JsonObject) : RelayMessage()

    /** A negentropy round for a negentropy sync session. */
    class NegMsg(val subId: String, val hex: String) : RelayMessage()

    /** A negentropy error for a sync session. */
    class NegErr(val subId: String, val reason: String) : RelayMessage()

    /**
     * Result of decode: Ok wraps the parsed message and Malformed carries a short reason for the
     * caller. decode returns one of these rather than throwing.
     */
    sealed class DecodeResult {
        class Ok(val message: RelayMessage) : DecodeResult()
        class Malformed(val reason: String) : DecodeResult()
    }

    companion object {
        /**
         * Parses a relay-to-client message. Unknown message types, malformed
         * fields, and invalid events decode as [DecodeResult.Malformed], never
         * a thrown exception.
         */
        fun decode(raw: String): DecodeResult =
            try {
                // Validation failures inside decodeChecked come back as Malformed values directly.
                // This try only catches exceptions thrown by the helpers or EventCodec that it
                // calls.
                decodeChecked(raw)
            } catch (e: Exception) {
                // The exception's own text is dropped, so any thrown failure shows up under this
                // one fixed reason. Errors that are not Exceptions still propagate.
                DecodeResult.Malformed("unprocessable message")
            }

        private fun decodeChecked(raw: String): DecodeResult {
            // A null result means the text is not a top-level JSON array. Otherwise each entry is
            // the raw JSON text of one element, which the type branch parses later.
            val elements = splitTopLevelJsonArray(raw) ?: return DecodeResult.Malformed("message is not a JSON array")
            // "[]" splits successfully but has no type tag, so it is rejected here before
            // elements[0] is read.
            if (elements.isEmpty()) return DecodeResult.Malformed("empty message")

            // The tag must be a JSON string; a bare number or an object in first position fails
            // here.
            val type =
                parseJsonStringLiteral(elements[0])
                    ?: return DecodeResult.Malformed("message type is not a string")

            // Each branch checks the exact element count, tag included, so extra trailing elements
            // are rejected rather than ignored. For example, ["EOSE","s","x"] has size 3 and fails
            // the EOSE check.
            return when (type) {
                "EVENT" -> {
                    // EVENT needs the tag, a subscription id and the event object, so three
                    // elements.
                    if (elements.size != 3) {
                        return DecodeResult.Malformed("EVENT takes subId and event")
                    }
                    // A null from decodeSubId is reported with the same reason text in every
                    // branch that carries a subscription id.
                    val subId = decodeSubId(elements[1])
                        ?: return DecodeResult.Malformed("invalid subscription id")
                    // EventCodec.parse has three outcomes. Both failure kinds become Malformed,
                    // and IdMismatch gets its own fixed reason so it can be told apart from other
                    // event errors.
                    when (val parsed = EventCodec.parse(elements[2])) {
                        is ParseResult.Ok -> DecodeResult.Ok(Event(subId, parsed.event))
                        is ParseResult.Malformed ->
                            DecodeResult.Malformed("invalid event: ${parsed.reason}")
                        is ParseResult.IdMismatch ->
                            DecodeResult.Malformed("invalid event: id does not match")
                    }
                }
                "OK" -> {
                    // OK carries the tag plus id, flag and message, hence four elements.
                    if (elements.size != 4) {
                        return DecodeResult.Malformed("OK takes id, accepted, message")
                    }
                    val eventIdHex =
                        parseJsonStringLiteral(elements[1])
                            ?: return DecodeResult.Malformed("OK id is not a string")
                    // The flag must be a bare JSON boolean. A quoted "true" or a number gives null
                    // and is rejected.
                    val accepted =
                        parseJsonBooleanLiteral(elements[2])
                            ?: return DecodeResult.Malformed("OK accepted flag is not a boolean")
                    val message =
                        parseJsonStringLiteral(elements[3])
                            ?: return DecodeResult.Malformed("OK message is not a string")
                    DecodeResult.Ok(Ok(eventIdHex, accepted, message))
                }
                "EOSE" -> {
                    if (elements.size != 2) {
                        return DecodeResult.Malformed("EOSE takes a subscription id")
                    }
                    val subId = decodeSubId(elements[1])
                        ?: return DecodeResult.Malformed("invalid subscription id")
                    DecodeResult.Ok(Eose(subId))
                }
                "CLOSED" -> {
                    if (elements.size != 3) {
                        return DecodeResult.Malformed("CLOSED takes subId and message")
                    }
                    val subId = decodeSubId(elements[1])
                        ?: return DecodeResult.Malformed("invalid subscription id")
                    val message =
                        parseJsonStringLiteral(elements[2])
                            ?: return DecodeResult.Malformed("CLOSED message is not a string")
                    DecodeResult.Ok(Closed(subId, message))
                }
                "NOTICE" -> {
                    if (elements.size != 2) {
                        return DecodeResult.Malformed("NOTICE takes a message")
                    }
                    val message =
                        parseJsonStringLiteral(elements[1])
                            ?: return DecodeResult.Malformed("NOTICE message is not a string")
                    DecodeResult.Ok(Notice(message))
                }
                "AUTH" -> {
                    if (elements.size != 2) {
                        return DecodeResult.Malformed("AUTH takes a challenge")
                    }
                    val challenge =
                        parseJsonStringLiteral(elements[1])
                            ?: return DecodeResult.Malformed("AUTH challenge is not a string")
                    DecodeResult.Ok(Auth(challenge))
                }
                "COUNT" -> {
                    if (elements.size != 3) {
                        return DecodeResult.Malformed("COUNT takes subId and result")
                    }
                    val subId = decodeSubId(elements[1])
                        ?: return DecodeResult.Malformed("invalid subscription id")
                    val resultObject =
                        parseJsonObjectLiteral(elements[2])
                            ?: return DecodeResult.Malformed("COUNT result is not an object")
                    // count must be integral and non-negative. {"count":-1}, a missing count, and
                    // anything integralField returns null for all end in this Malformed.
                    val count =
                        resultObject.integralField("count")?.takeIf { it >= 0 }
                            ?: return DecodeResult.Malformed("COUNT result has no integral count")
                    // approximate is optional. When absent it stays null, so encode later omits
                    // the key; when present it must be a bare boolean.
                    val approximateElement = resultObject["approximate"]
                    val approximate =
                        if (approximateElement != null) {
                            val primitive = approximateElement as? JsonPrimitive
                            when {
                                // Same rule as parseJsonBooleanLiteral, applied to an element that
                                // is already parsed. {"approximate":"true"} is a string primitive
                                // and fails. {"approximate":null} also fails, since JsonNull is a
                                // non-string primitive whose content is "null".
                                primitive != null && !primitive.isString && primitive.content == "true" -> true
                                primitive != null && !primitive.isString && primitive.content == "false" -> false
                                else -> return DecodeResult.Malformed("COUNT approximate is not a boolean")
                            }
                        } else {
                            null
                        }
                    // hll is optional, but when present it must be a JSON string; a number or
                    // object is rejected rather than converted.
                    val hllElement = resultObject["hll"]
                    val hll =
                        if (hllElement != null) {
                            val primitive = hllElement as? JsonPrimitive
                            if (primitive == null || !primitive.isString) {
                                return DecodeResult.Malformed("COUNT hll is not a string")
                            }
                            // For a string primitive, content is the unquoted text, so that is
                            // what Count stores.
                            primitive.content
                        } else {
                            null
                        }
                    DecodeResult.Ok(
                        Count(
                            subId = subId,
                            count = count,
                            approximate = approximate,
                            hll = hll,
                        ),
                    )
                }
                "LIMITS" -> {
                    if (elements.size != 2) {
                        return DecodeResult.Malformed("LIMITS takes a payload object")
                    }
                    // The LIMITS object is kept whole without checking any keys, so unknown limit
                    // fields pass through to encode unchanged.
                    val payload =
                        parseJsonObjectLiteral(elements[1])
                            ?: return DecodeResult.Malformed("LIMITS payload is not an object")
                    DecodeResult.Ok(Limits(payload))
                }
                "NEG-MSG" -> {
                    if (elements.size != 3) {
                        return DecodeResult.Malformed("NEG-MSG takes subId and message")
                    }
                    val subId = decodeSubId(elements[1])
                        ?: return DecodeResult.Malformed("invalid subscription id")
                    // A null from decodeHexPayload rejects the frame; only the string it returns
                    // is stored in NegMsg.
                    val hex =
                        decodeHexPayload(elements[2])
                            ?: return DecodeResult.Malformed("invalid negentropy message")
                    DecodeResult.Ok(NegMsg(subId, hex))
                }
                "NEG-ERR" -> {
                    if (elements.size != 3) {
                        return DecodeResult.Malformed("NEG-ERR takes subId and reason")
                    }
                    val subId = decodeSubId(elements[1])
                        ?: return DecodeResult.Malformed("invalid subscription id")
                    val reason =
                        parseJsonStringLiteral(elements[2])
                            ?: return DecodeResult.Malformed("NEG-ERR reason is not a string")
                    DecodeResult.Ok(NegErr(subId, reason))
                }
                else -> DecodeResult.Malformed("unknown message type '$type'")
            }
        }

        /** Encodes a message to its JSON array text (compact, supplied order). */
        fun encode(message: RelayMessage): String =
            when (message) {
                is Event ->
                    buildString {
                        // Each branch writes the tag and fields in the order and count that the
                        // matching decode branch expects, with no whitespace between elements.
                        append("[\"EVENT\",")
                        appendJsonString(this, message.subId)
                        append(',')
                        // The event text from EventCodec is inserted as-is, not quoted, so it
                        // appears as a nested JSON value.
                        append(EventCodec.serializeForClient(message.event))
                        append(']')
                    }
                is Ok ->
                    buildString {
                        append("[\"OK\",")
                        appendJsonString(this, message.eventIdHex)
                        append(',')
                        // StringBuilder.append(Boolean) writes true or false, which is the bare
                        // literal that decode's OK branch requires.
                        append(message.accepted)
                        append(',')
                        appendJsonString(this, message.message)
                        append(']')
                    }
                is Eose ->
                    buildString {
                        append("[\"EOSE\",")
                        appendJsonString(this, message.subId)
                        append(']')
                    }
                is Closed ->
                    buildString {
                        append("[\"CLOSED\",")
                        appendJsonString(this, message.subId)
                        append(',')
                        appendJsonString(this, message.message)
                        append(']')
                    }
                is Notice ->
                    buildString {
                        append("[\"NOTICE\",")
                        appendJsonString(this, message.message)
                        append(']')
                    }
                is Auth ->
                    buildString {
                        append("[\"AUTH\",")
                        appendJsonString(this, message.challenge)
                        append(']')
                    }
                is Count ->
                    buildString {
                        append("[\"COUNT\",")
                        appendJsonString(this, message.subId)
                        // count is written first and unquoted, and the optional keys follow only
                        // when non-null. For example, Count("s", 3, hll = "ab") encodes as
                        // ["COUNT","s",{"count":3,"hll":"ab"}] with no approximate key.
                        append(",{\"count\":")
                        append(message.count)
                        message.approximate?.let { append(",\"approximate\":").append(it) }
                        message.hll?.let { hll ->
                            append(",\"hll\":")
                            appendJsonString(this, hll)
                        }
                        // Closes both the result object and the outer array.
                        append("}]")
                    }
                is Limits -> "[\"LIMITS\"," + message.payload.toString() + "]"
                is NegMsg ->
                    buildString {
                        append("[\"NEG-MSG\",")
                        appendJsonString(this, message.subId)
                        append(',')
                        // The negentropy payload is written as a JSON string, in the position
                        // decode reads it from.
                        appendJsonString(this, message.hex)
                        append(']')
                    }
                is NegErr ->
                    buildString {
                        append("[\"NEG-ERR\",")
                        appendJsonString(this, message.subId)
                        append(',')
                        appendJsonString(this, message.reason)
                        append(']')
                    }
            }
    }
}
