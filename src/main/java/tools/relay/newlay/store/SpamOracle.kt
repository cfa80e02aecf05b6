package tools.relay.newlay.store

import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.search.Tokenizer

fun interface SpamOracle {
    /** True if this author should default to spam removal. */
    fun isSpam(pubkeyBytes: ByteArray): Boolean
}

/** True if the filter explicitly allows spam via `include:spam`. */
public fun filterIncludesSpam(filter: Filter): Boolean {
    val s = filter.search ?: return false
    val ti = Tokenizer.tokenizeQuery(s)
    if (ti.extensions.isEmpty()) return false
    // Key comparison is case-sensitive while the value "spam" matches in any case.
    return ti.extensions.any { e -> e.key == "include" && e.value.equals("spam", true) }
}
