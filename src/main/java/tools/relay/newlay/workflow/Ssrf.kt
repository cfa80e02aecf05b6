package tools.relay.newlay.workflow

/**
 * IP-range refusal for SSRF checks. All checks are IP-literal based.
 */
internal object Ssrf {
    /** True when [address] (4 raw bytes for ipv4, 16 raw bytes for ipv6) is in any
     *  private/reserved range. Length dispatches the family; an unrecognised length
     *  returns true (deny) to degrade closed. */
    fun isPrivateAddress(address: ByteArray): Boolean = when (address.size) {
        // Offset 0 because a bare IPv4 address starts at the first byte; the v6 wrappers reuse the
        // same check at offset 12.
        4 -> isPrivateV4(address, 0)
        16 -> isPrivateV6(address)
        else -> true
    }

    private fun isPrivateV4(a: ByteArray, off: Int): Boolean {
        val a0 = a[off].toInt() and 0xff
        val a1 = a[off + 1].toInt() and 0xff
        val a2 = a[off + 2].toInt() and 0xff
        val a3 = a[off + 3].toInt() and 0xff
        // Covers loopback, 10/8, 172.16/12, 192.168/16, link-local 169.254/16, 0/8, broadcast,
        // 100.64/10 and 198.18/15.
        return a0 == 127 || a0 == 10 || (a0 == 172 && (a1 and 0xf0) == 0x10) ||
               (a0 == 192 && a1 == 0xa8) || (a0 == 169 && a1 == 0xfe) ||
               a0 == 0 || (a0 == 0xff && a1 == 0xff && a2 == 0xff && a3 == 0xff) ||
               (a0 == 0x64 && (a1 and 0xc0) == 0x40) || (a0 == 0xc6 && (a1 and 0xfe) == 0x12)
    }

    // Transitional IPv6 prefixes (first 12 bytes) whose embedded IPv4 lives in bytes 12..15.
    private val IPV4_MAPPED_PREFIX = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xff, 0xff) // ::ffff:a.b.c.d
    /**
     * This all-zero prefix also matches :: and ::1, so those two are judged by the IPv4 rules on
     * their last four bytes before the later checks run.
     */
    private val IPV4_COMPATIBLE_PREFIX = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)   // ::a.b.c.d (deprecated)
    private val NAT64_WELL_KNOWN_PREFIX = intArrayOf(0, 0x64, 0xff, 0x9b, 0, 0, 0, 0, 0, 0, 0, 0) // 64:ff9b::/96
    private val IPV4_TRANSLATED_PREFIX = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0xff, 0xff, 0, 0)   // ::ffff:0:a.b.c.d

    /**
     * Order matters: the envelope checks return early, so the range checks below only see
     * addresses outside those four prefixes.
     */
    private fun isPrivateV6(a: ByteArray): Boolean {
        // Unwrap any transitional v6 envelope whose embedded v4 lives in lanes 12..15, so
        // a private address can't hide behind ::ffff:, ::, 64:ff9b::, or ::ffff:0:.
        if (prefixMatches(a, IPV4_MAPPED_PREFIX)) return isPrivateV4(a, 12)
        if (prefixMatches(a, IPV4_COMPATIBLE_PREFIX)) return isPrivateV4(a, 12)
        if (prefixMatches(a, NAT64_WELL_KNOWN_PREFIX)) return isPrivateV4(a, 12)
        if (prefixMatches(a, IPV4_TRANSLATED_PREFIX)) return isPrivateV4(a, 12)

        val w0 = u16(a, 0); val w1 = u16(a, 2); val w2 = u16(a, 4)
        // :: unspecified — every byte zero.
        val unspecified = a.all { it.toInt() == 0 }
        // ::1 loopback — first 15 bytes zero AND the last byte is 1.
        val loopbackV6 = a.take(15).all { it.toInt() == 0 } && a[15].toInt() == 1
        // Covers fc00::/7 unique-local, fe80::/10 link-local and ff00::/8 multicast, then the
        // listed transition and documentation prefixes.
        return loopbackV6 || unspecified ||
               (w0 and 0xfe00) == 0xfc00 ||
               (w0 and 0xffc0) == 0xfe80 ||
               (w0 and 0xff00) == 0xff00 ||
               // Local-use NAT64 prefix 64:ff9b:1::/48.
               (w0 == 0x64 && w1 == 0xff9b && w2 == 0x0001) ||
               // 2001::/32
               (w0 == 0x2001 && w1 == 0x0000) ||
               w0 == 0x2002 ||
               // Documentation range 2001:db8::/32.
               (w0 == 0x2001 && w1 == 0x0db8)
    }

    /**
     * Caller must pass an array at least as long as prefix; only the prefix length is compared.
     */
    private fun prefixMatches(a: ByteArray, prefix: IntArray): Boolean {
        for (i in prefix.indices) {
            if ((a[i].toInt() and 0xff) != prefix[i]) return false
        }
        return true
    }

    private fun u16(a: ByteArray, off: Int): Int =
        ((a[off].toInt() and 0xff) shl 8) or (a[off + 1].toInt() and 0xff)
}
