package tools.relay.newlay.android

import java.io.File
import tools.relay.newlay.policy.config.ConfigLoader
import tools.relay.newlay.policy.config.ConfigResult
import tools.relay.newlay.policy.config.CordnSettings

/**
 * First-run config generation for the embedded relay. Pure Kotlin, no Android deps; edits
 * are line-level (only [cordnBlock] reads the config through [ConfigLoader]).
 *
 * This file creates the flat newlay.toml and lets the app toggle exactly the fields it owns:
 * `listen_host`, `listen_port` (and the port inside the generated loopback `url`), `data_dir`
 * and `identity_key_file`. Users may freely add tiers, assignments, and cost weights under other
 * sections, write their own `url`, and can hand-manage `[tier.admin]` if they delete the managed
 * admin block (see below).
 *
 * Edits are LINE-LEVEL, not re-serialized: everything outside the edited lines (comments,
 * indentation, blank-line shape) is kept. The managed admin block is dropped and rewritten whole
 * when the chosen pubkey changes.
 */
object ConfigBootstrap {

    const val CONFIG_FILE_NAME = "newlay.toml"

    /** Port used when the config names none. */
    const val DEFAULT_PORT = 7777

    const val LOOPBACK_HOST = "127.0.0.1"
    const val LAN_HOST = "0.0.0.0"

    /** Map size to request on Android, in bytes (4 GiB). */
    const val ANDROID_MAP_SIZE_BYTES: Long = 4L shl 30

    const val ADMIN_BEGIN = "# >>> newlay-admin (managed) >>>"
    const val ADMIN_END = "# <<< newlay-admin <<<"

    private val RELAY_HEADER = Regex("""^\s*\[relay]\s*(#.*)?$""")
    private val CORDN_HEADER = Regex("""^\s*\[cordn]\s*(#.*)?$""")
    private val TABLE_HEADER = Regex("""^\s*\[""")
    private val GENERATED_URL = Regex("""ws://127\.0\.0\.1:\d+/""")
    private val ADMIN_PUBKEY_LINE = Regex("""(?m)^\s*pubkey\s*=\s*"([0-9a-f]{64})"""")

    /** A fresh flat config with the app-managed `[relay]` keys filled in. */
    fun defaultConfig(
        dataDir: String,
        port: Int = DEFAULT_PORT,
        lanBind: Boolean = false,
    ): String = """
        |# newlay phone relay — generated on first run.
        |#
        |# The app manages listen_host, listen_port and data_dir (and the port inside the
        |# generated loopback url); everything else in this file is yours. Edits are made
        |# in place — comments and any sections you add (tiers, assignments, cost weights;
        |# see docs/newlay.example.toml in the newlay repo) are preserved.
        |
        |default_tier = "anon"
        |
        |[relay]
        |# Canonical URL clients use for this relay (NIP-42 relay-tag validation).
        |url = "ws://$LOOPBACK_HOST:$port/"
        |# App-private storage; rewritten by the app if the install path changes.
        |data_dir = ${tomlString(dataDir)}
        |# 127.0.0.1 = this phone only; 0.0.0.0 = reachable from your LAN.
        |listen_host = "${if (lanBind) LAN_HOST else LOOPBACK_HOST}"
        |listen_port = $port
        |
        |# The tier unauthenticated users get (declared so the loader need not synthesize
        |# it); add limit overrides here, or more [tier.<name>] blocks, as you like.
        |[tier.anon]
        |rank = 0
        |""".trimMargin()

    // -------------------------------------------------------------------------------------
    // Bootstrap
    // -------------------------------------------------------------------------------------

    /**
     * Reuse [existing] content when it is non-blank, bringing its `data_dir` in line with
     * [dataDir]; otherwise start from defaults.
     */
    fun loadOrCreate(existing: String?, dataDir: String): String =
        if (existing.isNullOrBlank()) defaultConfig(dataDir) else withDataDir(existing, dataDir)

    // -------------------------------------------------------------------------------------
    // Managed readers (relay-scoped; tolerate absence — hand-written configs may omit keys)
    // -------------------------------------------------------------------------------------

    /** The configured `listen_port`, or [DEFAULT_PORT] when absent/unparseable. */
    fun port(toml: String): Int =
        readRelayValue(toml, "listen_port")?.trim()?.toIntOrNull() ?: DEFAULT_PORT

    /**
     * An absent or unparseable listen_host falls back to loopback, so a config without one is
     * treated as phone-only.
     */
    fun listenHost(toml: String): String =
        readRelayValue(toml, "listen_host")?.let(::unquote) ?: LOOPBACK_HOST

    /** True when the config asks to be reachable from the LAN (anything but exact loopback). */
    fun lanBind(toml: String): Boolean = listenHost(toml) != LOOPBACK_HOST

    /**
     * Null, not a default, so loadOrCreate's comparison in withDataDir treats an absent key as a
     * mismatch and writes it.
     */
    fun dataDir(toml: String): String? = readRelayValue(toml, "data_dir")?.let(::unquote)

    // -------------------------------------------------------------------------------------
    // Managed editors (line-level; everything outside the edited lines is byte-for-byte)
    // -------------------------------------------------------------------------------------

    /**
     * Set `listen_port` in `[relay]`. When the canonical `url` is still the generated loopback one
     * (ws://127.0.0.1:<old>/), it is moved to the new port in the same pass so the pair stays
     * coherent. A hand-written url (different host entirely) is never touched.
     */
    fun withPort(toml: String, port: Int): String {
        // 1..65535 is the valid TCP port range; 0 would let the OS pick a port, which the
        // generated url could not name.
        require(port in 1..65535) { "port out of range: $port" }
        // The port is written before the url is read, and both edits go through the same text, so
        // the pair never disagrees in the result.
        var out = setRelayValue(toml, "listen_port", port.toString())
        val generated = readRelayValue(out, "url")?.let(::unquote)
        if (generated != null && generated.matches(GENERATED_URL)) {
            out = setRelayValue(out, "url", tomlString("ws://${LOOPBACK_HOST}:$port/"))
        }
        return out
    }

    fun withLanBind(toml: String, lanBind: Boolean): String =
        setRelayValue(toml, "listen_host", tomlString(if (lanBind) LAN_HOST else LOOPBACK_HOST))

    /** Align `data_dir` with [dataDir]; the config is returned unchanged when it already matches. */
    fun withDataDir(toml: String, dataDir: String): String =
        if (dataDir(toml) == dataDir) toml else setRelayValue(toml, "data_dir", tomlString(dataDir))

    // -------------------------------------------------------------------------------------
    // Identity-key placement
    // -------------------------------------------------------------------------------------

    /** The configured `identity_key_file`, or null when absent. */
    fun identityKeyFile(toml: String): String? =
        readRelayValue(toml, "identity_key_file")?.let(::unquote)

    /**
     * Point the `[relay]` table's `identity_key_file` at [path]; the config is returned unchanged
     * when it already names exactly that path.
     */
    fun withIdentityKeyFile(toml: String, path: String): String {
        if (identityKeyFile(toml) == path) return toml
        return setRelayValue(toml, "identity_key_file", tomlString(path))
    }

    // -------------------------------------------------------------------------------------
    // Hosted coordinator key (`[cordn] identity_key_file`)
    // -------------------------------------------------------------------------------------

    /**
     * Name the app-owned key [path] in an existing `[cordn]` table that names no key and runs the
     * coordinator here (not `mode = "open"`); any other config is returned unchanged.
     */
    fun withCordnKeyFile(toml: String, path: String): String {
        if (toml.lines().none { CORDN_HEADER.matches(it) }) return toml
        if (readRelayValue(toml, "identity_key_file", CORDN_HEADER) != null) return toml
        if (readRelayValue(toml, "mode", CORDN_HEADER)?.let(::unquote)?.trim()?.lowercase() == "open") return toml
        return setRelayValue(toml, "identity_key_file", tomlString(path), CORDN_HEADER)
    }

    /** The parsed `[cordn]` table, or null when the config has none or does not parse. */
    fun cordnBlock(toml: String): CordnSettings? =
        if (toml.lines().none { CORDN_HEADER.matches(it) }) null
        else (ConfigLoader.parse(toml) as? ConfigResult.Ok)?.config?.cordn

    /** True when `[cordn]` names a key file other than the app-owned `<data_dir>/cordn.key`. */
    fun cordnHandManaged(toml: String): Boolean {
        val key = readRelayValue(toml, "identity_key_file", CORDN_HEADER)?.let(::unquote) ?: return false
        return key != dataDir(toml)?.let { File(it, "cordn.key").path }
    }

    // -------------------------------------------------------------------------------------
    // Admin grant — MANAGED BLOCK at the end of the file (appended line-level format)
    // -------------------------------------------------------------------------------------

    /**
     * Idempotently set the managed admin block: exactly one `[tier.admin]` (can_admin = true,
     * NIP-86 control-plane commands) and one `[[assignment]]` pinning [hex] to it. An existing
     * block is replaced whole in place; a user-owned `[tier.admin]`/assignment outside the markers
     * is never touched.
     */
    fun setAdminPubkey(toml: String, hex: String): String {
        // Only lowercase hex is accepted, matching ADMIN_PUBKEY_LINE, so currentAdminPubkey can
        // always read back what was written here.
        require(hex.matches(Regex("^[0-9a-f]{64}$"))) { "not a 64-char lowercase hex pubkey" }
        val block = adminBlock(hex)
        val range = adminBlockRange(toml)
        // Replacing only the span between the markers keeps whatever surrounds the block
        // byte-for-byte, which makes repeated calls with the same key return the same text.
        if (range != null) {
            val head = toml.substring(0, range.first)
            val tail = toml.substring(range.last + 1)
            return head + block + tail
        }
        val sep = when {
            toml.isEmpty() -> ""
            // The aim is exactly one blank line before a newly appended block, whatever the file's
            // own ending.
            toml.endsWith("\n\n") -> ""
            toml.endsWith("\n") -> "\n"
            else -> "\n\n"
        }
        return toml + sep + block + "\n"
    }

    /** The managed block's pubkey, or null when no managed block (or the lines were hand-shredded). */
    fun currentAdminPubkey(toml: String): String? {
        val range = adminBlockRange(toml) ?: return null
        val block = toml.substring(range.first, range.last + 1)
        // The pubkey regex runs on the block alone, so a pubkey line in a user-owned assignment
        // outside the markers is never reported.
        return ADMIN_PUBKEY_LINE.find(block)?.groupValues?.get(1)
    }

    /** Remove the managed admin block entirely (idempotent; hand-written grants are untouched). */
    fun clearAdmin(toml: String): String {
        val range = adminBlockRange(toml) ?: return toml
        // Swallow the block's trailing newline too, so removal is byte-exact (no new blank line)
        // and the rest of the file's own tail shape is left as it was.
        var end = range.last + 1
        // Only one newline is taken because setAdminPubkey appends the block followed by a single
        // newline, so set-then-clear on a file ending in "\n\n" returns the original text exactly.
        if (end < toml.length && toml[end] == '\n') end += 1
        return toml.substring(0, range.first) + toml.substring(end)
    }

    /**
     * The managed block's character span INCLUDING both markers (robust to hand-edits INSIDE it),
     * or null when either marker is missing.
     */
    private fun adminBlockRange(toml: String): IntRange? {
        val begin = toml.indexOf(ADMIN_BEGIN)
        if (begin < 0) return null
        // The end marker is searched for only after the begin marker, so a stray end marker
        // earlier in the file is ignored.
        val end = toml.indexOf(ADMIN_END, begin)
        if (end < 0) return null
        return begin until end + ADMIN_END.length
    }

    private fun adminBlock(hex: String): String = buildString {
        appendLine(ADMIN_BEGIN)
        appendLine("# Managed by the app's \"Relay admin\" screen. Edits inside these markers are")
        appendLine("# overwritten; to hand-manage admins, remove this block and add your own tables.")
        appendLine("[tier.admin]")
        appendLine("rank = 100")
        appendLine("can_admin = true")
        appendLine()
        appendLine("[[assignment]]")
        appendLine("pubkey = ${tomlString(hex)}")
        appendLine("tier = \"admin\"")
        append(ADMIN_END)
    }

    // -------------------------------------------------------------------------------------
    // Line-level TOML like text primitives (single-line values; "\ and \" escapes understood)
    // -------------------------------------------------------------------------------------

    /** TOML basic string literal: Android paths (slashes) need no escaping; quotes/backslashes do. */
    internal fun tomlString(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** Parse a TOML basic string (fall back to raw, trimmed text for anything unquoted). */
    private fun unquote(raw: String): String {
        val v = raw.trim()
        if (v.length >= 2 && v.startsWith('"') && v.endsWith('"')) {
            // The order matters: quote escapes are restored before backslash escapes. Other TOML
            // escapes such as \n are left as written.
            return v.substring(1, v.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
        }
        return v
    }

    /**
     * Line range of the `[relay]` table, header included, until the next `[` header of ANY kind,
     * e.g. `[tier.*]` or `[[assignment]]`, or EOF.
     */
    private fun relaySection(lines: List<String>, header: Regex = RELAY_HEADER): IntRange? {
        val start = lines.indexOfFirst { header.matches(it) }
        if (start < 0) return null
        var end = start + 1
        // Any line whose first non-blank character is "[" ends the table, so a multi-line array
        // value starting on its own line inside [relay] would cut the section short.
        while (end < lines.size && !TABLE_HEADER.containsMatchIn(lines[end])) end += 1
        return start until end
    }

    /** Matches `key = value` at line start; groups: (1) key+indent+=+spaces, (2) value+trailing. */
    private fun keyLineRegex(key: String): Regex =
        Regex("""^(\s*${Regex.escape(key)}\s*=\s*)(.*)$""")

    /**
     * Split a raw value (plus trailing comment) into the value text and the comment tail (starting
     * at `#`, else empty). Basic-string aware, so a `#` inside `"..."` is part of the value.
     */
    private fun splitValue(rest: String): Pair<String, String> {
        if (rest.startsWith('"')) {
            var i = 1
            while (i < rest.length) {
                when (rest[i]) {
                    '\\' -> i += 2
                    '"' -> return rest.substring(0, i + 1) to rest.substring(i + 1)
                    else -> i += 1
                }
            }
            // With an unterminated quote there is no comment tail, so a rewrite of this line drops
            // everything after the key's "=".
            return rest to "" // unterminated string: treat the whole tail as value
        }
        val hash = rest.indexOf('#')
        if (hash < 0) return rest.trimEnd() to ""
        // Keep the whitespace that precedes the comment with the comment, so only the value's
        // own trailing whitespace is normalized away.
        val commentStart = rest.substring(0, hash).trimEnd()
        // For "7777   # note" the value is "7777" and the comment keeps "   # note", so rewriting
        // the value leaves the comment's column where it was.
        return commentStart to rest.substring(commentStart.length)
    }

    /** Read `key` inside `[relay]` (null when the key or the [relay] table is absent). */
    private fun readRelayValue(toml: String, key: String, header: Regex = RELAY_HEADER): String? {
        val lines = toml.lines()
        val section = relaySection(lines, header) ?: return null
        val keyRe = keyLineRegex(key)
        // The header line is skipped; only the first matching key counts, so a duplicate key later
        // in the table is neither read nor rewritten.
        for (i in section.first + 1..section.last) {
            val m = keyRe.matchEntire(lines[i]) ?: continue
            return splitValue(m.groupValues[2]).first
        }
        return null
    }

    /**
     * Replace `key`'s value inside `[relay]` with [rendered] (caller renders it — strings must come
     * pre-quoted via [tomlString]), preserving the line's own whitespace shape and trailing comment.
     * An absent key is inserted right after the header; an absent `[relay]` table is appended whole.
     */
    private fun setRelayValue(toml: String, key: String, rendered: String, header: Regex = RELAY_HEADER): String {
        val lines = toml.lines().toMutableList()
        val section = relaySection(lines, header)
        if (section == null) {
            // The appended table is placed at the end of the file, so any keys the file already
            // has at its end (for example under a [tier.*] table) stay in their own table instead
            // of falling into [relay].
            val sep = if (toml.isEmpty() || toml.endsWith("\n")) "" else "\n"
            return toml + sep + "[relay]\n$key = $rendered\n"
        }
        val keyRe = keyLineRegex(key)
        for (i in section.first + 1..section.last) {
            val m = keyRe.matchEntire(lines[i]) ?: continue
            val (_, comment) = splitValue(m.groupValues[2])
            lines[i] = m.groupValues[1] + rendered + comment
            // lines() splits on every line break and joinToString uses "\n" only, so a file with
            // "\r\n" endings comes back with "\n" endings; a final newline survives because
            // lines() yields a trailing empty element.
            return lines.joinToString("\n")
        }
        // Inserting right after the header keeps the new key inside [relay] even when the section
        // runs to EOF or ends in blank lines.
        lines.add(section.first + 1, "$key = $rendered")
        return lines.joinToString("\n")
    }
}
