package tools.relay.newlay.core.search

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.relay.newlay.core.codec.parseJsonElementSafe

/**
 * Computes the deterministic content-token set stored alongside each event.
 *
 * The content string is tokenized, plus a fixed set of JSON object fields —
 * `name`, `about`, `display_name` — for kind 0 metadata events (whose JSON
 * payload is itself searchable).
 */
object SearchContent {
  /** JSON object fields tokenized for kind 0, in addition to `content`. */
  private val KIND0_FIELDS = listOf("name", "about", "display_name")

  fun tokens(kind: Int, content: String): Set<String> {
    // The result is one set, so a token found both in the content and in a field appears once.
    val out = LinkedHashSet<String>()
    out.addAll(Tokenizer.tokenize(content))
    if (kind == 0) {
      // A malformed kind 0 `content` yields null and is silently skipped.
      val root = parseJsonElementSafe(content) as? JsonObject
      if (root != null) {
        for (field in KIND0_FIELDS) {
          val value = root[field]
          if (value != null) {
            // Nested objects or arrays under a kind 0 field are skipped rather than stringified.
            val prim = value as? JsonPrimitive ?: continue
            out.addAll(Tokenizer.tokenize(prim.content))
          }
        }
      }
    }
    return out
  }
}
