package tools.relay.newlay.spider

/**
 * A pattern list compiled once for matching many relay hosts. A pattern is an exact host (`"cdn.example.com"`)
 * or a leading `*.` wildcard that matches the domain and its subdomains. Matching is case-insensitive; callers
 * pass the bare host.
 */
class HostExcludes(patterns: List<String>) {

    private val exact = HashSet<String>()
    private val suffixes = ArrayList<String>()

    init {
        for (raw in patterns) {
            val p = raw.trim().lowercase()
            if (p.isEmpty()) continue
            // "*.example.com" is stored as "example.com".
            if (p.startsWith("*.")) suffixes += p.substring(2) else exact += p
        }
    }

    /** True if [host] is excluded: it (or its parent domain, for a `*.` pattern) equals a pattern. */
    fun excludes(host: String): Boolean {
        // Patterns were lowercased when built, so lowering the host makes the comparison
        // case-insensitive.
        val h = host.lowercase()
        if (h in exact) return true
        // The leading dot stops "badexample.com" from matching "example.com".
        for (s in suffixes) if (h == s || h.endsWith(".$s")) return true
        return false
    }

}
