package tools.relay.newlay.server

import java.util.Locale
import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.search.Tokenizer

object ProfileNameSearch {
    const val QUERY_MAX_CHARS = 100
    const val DEFAULT_LIMIT = 20
    const val LIMIT_MAX = 100
    const val PAGE_MAX = 1_000

    /** The bounded candidate window fed to [select]; the cap is fixed and query-independent. */
    const val CANDIDATE_CAP = 5_000

    sealed class Parse {
        data class Ok(val request: Request) : Parse()
        data class Invalid(val message: String) : Parse()
    }

    data class Request(val query: String, val limit: Int, val page: Int)

    private val ALLOWED_KEYS = setOf("query", "limit", "page")

    /**
     * Parses a closed-schema body `{query: string, limit?: 1..100 (default 20), page?: 1..1000
     * (default 1)}` exactly — unknown fields, a non-string `query`, and malformed or out-of-range
     * numbers fail closed.
     */
    fun parse(body: String): Parse {
        val obj = (runCatching { Json.parseToJsonElement(body) }.getOrNull() as? JsonObject)
            ?: return Parse.Invalid("invalid profile search JSON")
        if (obj.keys.any { it !in ALLOWED_KEYS }) return Parse.Invalid("invalid profile search JSON")

        /**
         * Trimming happens before the length check, so a whitespace-only query is rejected.
         */
        val query = (obj["query"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
            ?: return Parse.Invalid("invalid profile search JSON")
        // Length in characters, counting each low surrogate as part of its pair.
        if (query.length - query.count(Character::isLowSurrogate) !in 1..QUERY_MAX_CHARS) return Parse.Invalid("query must be 1 through 100 characters")

        val limit = when (val field = obj.optionalInt("limit")) {
            IntField.Absent -> DEFAULT_LIMIT
            IntField.Malformed -> return Parse.Invalid("invalid profile search JSON")
            is IntField.Value -> field.value
        }
        if (limit !in 1..LIMIT_MAX) return Parse.Invalid("limit must be 1 through 100")

        val page = when (val field = obj.optionalInt("page")) {
            IntField.Absent -> 1
            IntField.Malformed -> return Parse.Invalid("invalid profile search JSON")
            is IntField.Value -> field.value
        }
        if (page !in 1..PAGE_MAX) return Parse.Invalid("page must be 1 through 1000")

        return Parse.Ok(Request(query, limit, page))
    }

    /** The bounded fallback scan filter: up to [CANDIDATE_CAP] kind-0 events for the query. */
    fun candidateFilter(request: Request): Filter =
        Filter(kinds = listOf(0), limit = CANDIDATE_CAP, search = request.query, searchPrefix = true)

    /**
     * Scans [candidates] for profiles matching [request] and returns one requested page ranked
     * exact > prefix > token-all.
     *
     * A hit is `candidate.kind == 0` with non-blank `name`/`display_name` string fields in its JSON
     * `content`, whose token set contains every completed query token and, for each trailing query
     * token, some token starting with it. Exact/prefix rank on the trimmed, `lowercase(Locale.ROOT)`
     * name, else token-all. Newer profiles break ties; results are sorted first, then the
     * `[(page-1)*limit, page*limit)` slice is returned.
     */
    fun select(request: Request, candidates: List<Event>): List<Event> {
        val query = Tokenizer.tokenizeQuery(request.query)
        // With no terms, containsAll on an empty set would accept every profile, so nothing is
        // returned instead.
        if (query.terms.isEmpty()) return emptyList()
        // Completed terms must equal whole name tokens, while trailing terms only need some token
        // that starts with them.
        val bareTokens = query.terms - query.trailingTerms
        val needle = request.query.lowercase(Locale.ROOT)
        return candidates.asSequence()
            .filter { it.kind == 0 }
            .mapNotNull { event ->
                val names = nameFields(event.content).takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // Tokens from name and display_name are pooled, so a query may match across both
                // fields.
                val nameTokens = names.flatMapTo(HashSet()) { Tokenizer.tokenize(it) }
                if (!nameTokens.containsAll(bareTokens)) return@mapNotNull null
                if (query.trailingTerms.any { trailing -> nameTokens.none { it.startsWith(trailing) } }) return@mapNotNull null
                event to rank(names, needle)
            }
            .sortedWith(compareBy<Pair<Event, Int>> { it.second }.thenByDescending { it.first.createdAt })
            .map { it.first }
            .toList()
            .let { orders ->
                val offset = (request.page - 1).toLong() * request.limit
                // Offset is computed in Long and checked against the size before slicing, so a
                // page past the end yields an empty list. For example, page 3 with limit 20 gives
                // offset 40 and the slice [40, 60), clipped to the result size.
                if (offset >= orders.size) emptyList() else orders.subList(offset.toInt(), min(orders.size, offset.toInt() + request.limit))
            }
    }

    /**
     * 0 if a trimmed, ROOT-lowercased name equals the lowercased query [needle], 1 if one starts
     * with it, else 2 (token-all).
     */
    private fun rank(names: List<String>, needle: String): Int {
        val lowerNames = names.map { it.trim().lowercase(Locale.ROOT) }
        return when {
            // Exact is tested before prefix because an exact name also starts with the needle.
            lowerNames.any { it == needle } -> 0
            lowerNames.any { it.startsWith(needle) } -> 1
            else -> 2
        }
    }

    private sealed class IntField {
        data object Absent : IntField()
        data object Malformed : IntField()
        data class Value(val value: Int) : IntField()
    }

    private fun JsonObject.optionalInt(key: String): IntField {
        val element = this[key] ?: return IntField.Absent
        // An explicit null behaves like an omitted field and takes the default.
        if (element is JsonNull) return IntField.Absent
        val primitive = element as? JsonPrimitive ?: return IntField.Malformed
        if (primitive.isString) return IntField.Malformed
        // A fractional or exponent literal such as 1.5 or 1e2, or a boolean, fails toLongOrNull
        // and is malformed rather than rounded.
        val long = primitive.content.toLongOrNull() ?: return IntField.Malformed
        // Values outside the Int range are rejected here instead of wrapping on toInt.
        if (long !in Int.MIN_VALUE..Int.MAX_VALUE) return IntField.Malformed
        return IntField.Value(long.toInt())
    }

    /**
     * The non-blank `name` and/or `display_name` string fields of a kind-0 event `content` blob, or
     * empty if unparseable/non-object/no such field, so a malformed or name-less profile never
     * matches.
     */
    private fun nameFields(content: String): List<String> {
        val obj = runCatching { Json.parseToJsonElement(content) }.getOrNull() as? JsonObject ?: return emptyList()
        return listOf("name", "display_name").mapNotNull { key ->
            (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
        }
    }
}
