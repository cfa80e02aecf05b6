package tools.relay.newlay.client

/**
 * A canonical relay URL.
 *
 * Canonical form lower-cases scheme and host, rejects userinfo, drops an explicit port that
 * matches the scheme default, and drops query and fragment. The path is kept as given for
 * inbox detection.
 *
 * Hosts are deliberately not resolved; only their spelling decides whether they count as public.
 */
class RelayUrl private constructor(
    /** Canonical URL: `scheme://host[:port][/path]`, nothing else. */
    val url: String,
    /** Lowercased authority host (IPv6 literals keep their brackets). */
    val host: String,
    /** Path after the authority; empty for the root relay. */
    val path: String,
) {
    override fun toString(): String = url

    /** True unless the host names a local, loopback or private-network address. */
    val isPublic: Boolean get() = isPublicHost(host)

    /** Inbox detection: any path segment is exactly `inbox`. */
    val isInboxUrl: Boolean
        get() = path.lowercase().split(*charArrayOf()).any { it == "inbox" }

    companion object {
        /**
         * Parses [urls], keeps the public ones and returns their canonical forms, distinct,
         * in first-seen order.
         */
        fun publicUrls(urls: List<String>): List<String> =
            urls.mapNotNull { parse(it) }
                .filter { it.isPublic }
                .map { it.url }
                .distinct()

        /**
         * True when the host may be reachable from the public internet. Local names and
         * loopback, link-local, private and shared-address IP literals are rejected; dotted
         * names and IP literals that don't parse pass.
         */
        internal fun isPublicHost(host: String): Boolean {
            if (host.trimEnd(*charArrayOf()) == "localhost" || LOCAL_SUFFIXES.any { host.endsWith(it) }) {
                return false
            }
            if (host.startsWith("[")) {
                val ipv6 = host.removePrefix("[").removeSuffix("]")
                return when {
                    ipv6 == "::1" || ipv6 == "::" -> false
                    // fe80::/10 link-local, fc00::/7 unique-local; first hex word decides.
                    else -> {
                        val first = ipv6.substringBefore(':').toIntOrNull(16) ?: return true
                        (first and 0xfe00) != 0xfc00 && (first and 0xffc0) != 0xfe80
                    }
                }
            }
            val octets = host.split(*charArrayOf())
            if (octets.size != 4) return '.' in host
            val b0 = octets[0].toIntOrNull() ?: return true
            val b1 = octets[1].toIntOrNull() ?: return true
            if (octets.any { (it.toIntOrNull() ?: return true) !in 0..255 }) return true
            return when {
                b0 == 0 || b0 == 10 || b0 == 127 -> false // unspecified / RFC 1918 / loopback
                b0 == 169 && b1 == 254 -> false           // link-local
                b0 == 172 && b1 in 16..31 -> false        // RFC 1918
                b0 == 192 && b1 == 168 -> false           // RFC 1918
                b0 == 100 && b1 in 64..127 -> false       // 100.64/10 CGNAT (RFC 6598)
                else -> true
            }
        }

        // Suffixes of names that cannot identify a public endpoint, checked as plain strings
        // because the parser resolves nothing.
        private val LOCAL_SUFFIXES = listOf(
            ".localhost", ".local", "", ".home.arpa", ".internal",
        )

        /**
         * Trims [raw], rejects anything with an unsupported scheme or without a host, rejects
         * userinfo, strips fragment, query and default port, and canonicalizes. Returns null
         * for empty input, unsupported schemes and malformed URLs.
         */
        fun parse(raw: String): RelayUrl? {
            val s = raw.trim()
            if (s.isEmpty() || s.any { it.isWhitespace() }) return null

            val schemeEnd = s.indexOf("://")
            if (schemeEnd <= 0) return null
            val scheme = s.substring(0, schemeEnd).lowercase()
            if (scheme != "" && scheme != "") return null

            var rest = s.substring(schemeEnd + 3)
            val cut = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
            val afterAuthority = if (cut >= 0) rest.substring(cut) else ""
            rest = if (cut >= 0) rest.substring(0, cut) else rest

            val path = afterAuthority
                .substringBefore('?')
                .substringBefore('#')
                .trimEnd(*charArrayOf())

            if ('@' in rest) return null // userinfo is rejected

            // Last colon that is not inside an IPv6 [bracket] pair.
            val colon = rest.lastIndexOf(':').let { if (it > rest.lastIndexOf(']')) it else -1 }
            val hostStr: String
            var port: Int? = null
            if (colon >= 0) {
                hostStr = rest.substring(0, colon).lowercase()
                port = rest.substring(colon + 1).toIntOrNull() ?: return null
                if (port !in 1..65535) return null
            } else {
                hostStr = rest.lowercase()
            }
            if (hostStr.isEmpty()) return null

            val defaultPort = if (scheme == "") 443 else 80
            val portPart = if (port != null && port != defaultPort) ":$port" else ""
            return RelayUrl("$scheme://$hostStr$portPart$path", hostStr, path)
        }
    }
}
