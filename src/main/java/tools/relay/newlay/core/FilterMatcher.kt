/*
 * Decides whether an event satisfies subscription filters and whether a filter is well formed.
 * matches applies each present constraint in turn and returns false at the first one that fails,
 * so fields combine as AND while values within one field combine as OR. A null field imposes no
 * constraint. matchesAny accepts an event if any filter matches. Tag checks compare only the value
 * at index 1 of each event tag.
 */
package tools.relay.newlay.core

fun Filter.matches(event: Event): Boolean {
    // Both bounds are inclusive, so an event created exactly at since or until passes.
    if (since != null && event.createdAt < since) return false
    if (until != null && event.createdAt > until) return false
    val k = kinds
    if (k != null && !k.containsKind(event.kind)) return false
    val a = authors
    if (a != null && !a.containsPubKey(event.pubkey)) return false
    val i = ids
    if (i != null && !i.containsEventId(event.id)) return false

    val t = tags
    if (t != null) {
        // Every listed letter must be satisfied; for example, tags {e:[x], p:[y]} need both an
        // e-tag with x and a p-tag with y.
        for ((letter, values) in t) {
            if (!event.tags.hasMatchingTag(letter, values)) return false
        }
    }
    val et = extTags
    if (et != null) {
        for ((name, values) in et) {
            if (!hasMatchingTagName(event.tags, name, values)) return false
        }
    }
    return true
}

/**
 * An empty filter list matches nothing.
 */
fun List<Filter>.matchesAny(event: Event): Boolean {
    for (f in this) {
        if (f.matches(event)) return true
    }
    return false
}

/**
 * Filter well-formedness check used by REQ handling. Rejects an inverted time
 * range (since > until) and any empty ids, authors, kinds or tag value list.
 */
val Filter.isSubscribable: Boolean get() {
    val s = since
    val u = until
    if (s != null && u != null && u < s) return false
    if (ids?.isEmpty() == true) return false
    if (authors?.isEmpty() == true) return false
    if (kinds?.isEmpty() == true) return false
    // A non-local return from forEach exits the getter with false.
    tags?.values?.forEach { if (it.isEmpty()) return false }
    extTags?.values?.forEach { if (it.isEmpty()) return false }
    return true
}

private fun List<Int>.containsKind(k: Int): Boolean {
    var i = 0
    while (i < size) { if (this[i] == k) return true; i++ }
    return false
}

private fun List<PubKey>.containsPubKey(p: PubKey): Boolean {
    var i = 0
    while (i < size) { if (this[i] == p) return true; i++ }
    return false
}

private fun List<EventId>.containsEventId(id: EventId): Boolean {
    var i = 0
    while (i < size) { if (this[i] == id) return true; i++ }
    return false
}

fun hasMatchingTagName(eventTags: List<List<String>>, name: String, values: List<String>): Boolean {
    // An empty value list matches no event; isSubscribable rejects such filters before they are
    // used.
    if (values.isEmpty()) return false
    var i = 0
    while (i < eventTags.size) {
        val t = eventTags[i]
        // Tags with fewer than two elements are skipped, and elements after t[1] are ignored, so
        // ["t","a","b"] matches only the value "a".
        if (t.size >= 2 && t[0] == name) {
            val v = t[1]
            var j = 0
            while (j < values.size) { if (values[j] == v) return true; j++ }
        }
        i++
    }
    return false
}

private fun List<List<String>>.hasMatchingTag(letter: Char, values: List<String>): Boolean {
    if (values.isEmpty()) return false
    var i = 0
    while (i < size) {
        val t = this[i]
        if (t.size >= 2) {
            val n = t[0]
            // Only one-character names count, so a tag named "ee" never matches letter 'e'.
            if (n.length == 1 && n[0] == letter) {
                val v = t[1]
                var j = 0
                while (j < values.size) { if (values[j] == v) return true; j++ }
            }
        }
        i++
    }
    return false
}
