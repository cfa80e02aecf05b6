/*
 * Converts relay filter JSON into a core Filter and back again. Text input goes through the
 * depth-limited safe parser and must be an object. Each known key is then checked in turn, and the
 * first bad value ends parsing with a Malformed reason. Keys that match no branch are ignored.
 * Encoding writes only the fields that are set, so re-encoding a parsed filter drops any ignored
 * keys and writes search mode under its snake_case name.
 */
package tools.relay.newlay.core.codec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey

/** Parse a filter JSON object into a core [Filter] (strict), and re-encode one. */
object FilterCodec {

    fun parse(json: String): FilterParseResult {
        // Null here covers both syntax errors and nesting deeper than MAX_JSON_DEPTH.
        val el = parseJsonElementSafe(json) ?: return FilterParseResult.Malformed("invalid JSON")
        if (el !is JsonObject) return FilterParseResult.Malformed("filter is not a JSON object")
        return parse(el)
    }

    fun parse(obj: JsonObject): FilterParseResult {
        // Each field stays null when its key is absent, so an empty array such as "ids": [] yields
        // an empty list, not null.
        var ids: List<EventId>? = null
        var authors: List<PubKey>? = null
        var kinds: List<Int>? = null
        var since: Long? = null
        var until: Long? = null
        var limit: Int? = null
        var search: String? = null
        var searchPrefix = false
        var tags: MutableMap<Char, List<String>>? = null
        var extTags: MutableMap<String, List<String>>? = null
        for ((key, value) in obj) {
            when {
                key == "ids" -> {
                    // The return inside the inline map lambda leaves parse itself, so one bad
                    // entry rejects the whole filter.
                    ids = (stringList(obj, key) ?: return malformedStringList(key))
                        .map { EventId.parse(it) ?: return malformedHex(key) }
                }
                key == "authors" -> {
                    authors = (stringList(obj, key) ?: return malformedStringList(key))
                        .map { PubKey.parse(it) ?: return malformedHex(key) }
                }
                key == "kinds" -> {
                    val arr = value as? JsonArray ?: return FilterParseResult.Malformed("kinds is not an array")
                    // Strings, fractions and out-of-range numbers fail: [1, "2"] and [1.0] are
                    // both rejected, because integralValue gives null for the quoted 2 and for the
                    // content 1.0.
                    kinds = arr.map { el ->
                        val v = integralValue(el)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }
                            ?: return FilterParseResult.Malformed("kinds contains a non-integer")
                        v.toInt()
                    }
                }
                key == "since" ->
                    since = obj.integralField(key) ?: return FilterParseResult.Malformed("since is not an integer")
                key == "until" ->
                    until = obj.integralField(key) ?: return FilterParseResult.Malformed("until is not an integer")
                key == "limit" -> {
                    val v = obj.integralField(key)
                    // The accepted range is 0 through Int.MAX_VALUE, so -1 and 2147483648 are both
                    // rejected.
                    if (v == null || v < 0 || v > Int.MAX_VALUE)
                        return FilterParseResult.Malformed("limit is not a non-negative integer")
                    limit = v.toInt()
                }
                key == "search" ->
                    search = obj.stringField(key) ?: return FilterParseResult.Malformed("search is not a string")
                key == "search_mode" || key == "searchMode" -> {
                    val v = obj.stringField(key)
                    // Either spelling can set prefix mode, and once set it stays set, so key order
                    // does not matter. Any value other than prefix leaves the flag unchanged
                    // without an error.
                    searchPrefix = searchPrefix || v == "prefix"
                }
                key.startsWith("#") -> {
                    val name = key.substring(1)
                    if (name.isEmpty()) return FilterParseResult.Malformed("unsupported tag filter key '$key'")
                    val vals = stringList(obj, key) ?: return malformedStringList(key)
                    // Only a single ASCII letter after # goes into tags, keyed by the Char, so #e
                    // and #E stay distinct. Longer names, or a non-letter such as #1, go to
                    // extTags under the full name.
                    val letter = name.singleOrNull()?.takeIf { (it in 'a'..'z') || (it in 'A'..'Z') }
                    if (letter != null) {
                        if (tags == null) tags = mutableMapOf()
                        tags[letter] = vals
                    } else {
                        if (extTags == null) extTags = mutableMapOf()
                        extTags[name] = vals
                    }
                }
            }
        }
        return FilterParseResult.Ok(Filter(ids, authors, kinds, tags, since, until, limit, search, searchPrefix, extTags))
    }

    /**
     * A searchPrefix of false writes no search_mode key, and a filter parsed from searchMode comes
     * back as search_mode. Both tag maps are written as #name, with tags before extTags.
     */
    fun encode(filter: Filter): JsonObject = buildJsonObject {
        filter.ids?.let { put("ids", JsonArray(it.map { h -> JsonPrimitive(h.hex) })) }
        filter.authors?.let { put("authors", JsonArray(it.map { h -> JsonPrimitive(h.hex) })) }
        filter.kinds?.let { put("kinds", JsonArray(it.map { k -> JsonPrimitive(k) })) }
        filter.tags?.forEach { (name, vals) -> put("#$name", JsonArray(vals.map { v -> JsonPrimitive(v) })) }
        filter.extTags?.forEach { (name, vals) -> put("#$name", JsonArray(vals.map { v -> JsonPrimitive(v) })) }
        filter.since?.let { put("since", it) }
        filter.until?.let { put("until", it) }
        filter.limit?.let { put("limit", it) }
        filter.search?.let { put("search", it) }
        if (filter.searchPrefix) put("search_mode", "prefix")
    }

    fun encodeToString(filter: Filter): String = encode(filter).toString()

    /**
     * Returns null when the key is absent, when the value is not an array, or when any element is
     * not a JSON string, for example a number or JSON null.
     */
    private fun stringList(obj: JsonObject, key: String): List<String>? {
        val arr = obj[key] as? JsonArray ?: return null
        return arr.map { el ->
            val p = el as? JsonPrimitive ?: return null
            if (!p.isString) return null
            p.content
        }
    }

    /**
     * The value of a non-string primitive whose content is a decimal long integer, or null
     * otherwise (JSON strings, fractional or exponent forms, non-primitives).
     */
    private fun integralValue(el: JsonElement): Long? {
        val p = el as? JsonPrimitive ?: return null
        if (p.isString) return null
        return p.content.toLongOrNull()
    }

    private fun malformedHex(key: String): FilterParseResult.Malformed =
        FilterParseResult.Malformed("$key must contain 64-char lowercase hex strings")

    private fun malformedStringList(key: String): FilterParseResult.Malformed =
        FilterParseResult.Malformed("$key is not an array of strings")
}
