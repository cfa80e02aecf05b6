package tools.relay.newlay.policy.config

import com.akuleshov7.ktoml.tree.nodes.TableType
import com.akuleshov7.ktoml.tree.nodes.TomlArrayOfTablesElement
import com.akuleshov7.ktoml.tree.nodes.TomlFile
import com.akuleshov7.ktoml.tree.nodes.TomlNode
import com.akuleshov7.ktoml.tree.nodes.TomlStubEmptyNode
import com.akuleshov7.ktoml.tree.nodes.TomlTable

/**
 * An AST walk that collects the order-preserved warning list and the source lines of the
 * array-of-tables sections `[[assignment]]`, `[[acl_rule]]`, `[[wot.tier_rule]]` and
 * `[[spider.owner]]`.
 *
 * The warning pass scans every table (root, `[table]`, `[[array_of_tables]]`); it warns
 * on an unknown top-level key and on an unknown key *inside a known table*. An unknown
 * table header is warned only when it is not synthetic. The span lines are collected in
 * the same document order the AST yields them.
 */
internal class AstScan {

    /**
     * Warnings are appended as nodes are met, one per unknown key or table, so their order follows
     * the source.
     */
    val warnings: MutableList<String> = ArrayList()

    /** Source-span line of each `[[assignment]]` entry, in document order. */
    val assignmentLines: MutableList<Int> = ArrayList()

    /** Source-span line of each `[[acl_rule]]` entry, in document order. */
    val aclRuleLines: MutableList<Int> = ArrayList()

    /** Source-span line of each `[[wot.tier_rule]]` entry, in document order. */
    val wotTierRuleLines: MutableList<Int> = ArrayList()

    /** Source-span line of each `[[spider.owner]]` entry, in document order. */
    val spiderOwnerLines: MutableList<Int> = ArrayList()

    fun scanFile(file: TomlFile) {
        for (node in file.children) {
            when {
                node is TomlStubEmptyNode -> {} // synthetic path node — no warning
                node is TomlTable -> scanTable(node)
                // Only root-level leaf keys reach this check; every table is handled by scanTable.
                node.name !in ROOT_KEYS -> warnings += "unknown key \"${node.name}\" at top level (line ${node.lineNo})"
            }
        }
    }

    /** Warns on this table's unknown keys and records the span lines of the array-of-tables sections. */
    private fun scanTable(table: TomlTable) {
        // Double quotes are stripped so a quoted header segment matches the same path as the bare
        // name, and the dotted split below sees plain components.
        val path = table.fullTableKey.toString().replace("\"", "")
        val comp = path.split('.')
        when {
            // Array-of-tables are matched before plain tables, so a `[[relay]]` header is reported
            // as an unknown array section rather than checked against the `[relay]` keys.
            table.type == TableType.ARRAY && path == "assignment" ->
                scanArrayTable(table, path, ASSIGNMENT_KEYS, assignmentLines)
            table.type == TableType.ARRAY && path == "acl_rule" ->
                scanArrayTable(table, path, ACL_RULE_KEYS, aclRuleLines)
            table.type == TableType.ARRAY && path == "wot.tier_rule" ->
                scanArrayTable(table, path, WOT_TIER_RULE_KEYS, wotTierRuleLines)
            table.type == TableType.ARRAY && path == "spider.owner" ->
                scanArrayTable(table, path, SPIDER_OWNER_KEYS, spiderOwnerLines)
            table.type == TableType.ARRAY ->
                // An unknown array-of-tables section (a typo'd name, e.g. `[[acl_rulez]]`),
                // surfaced like an unknown plain table.
                unknownTable(table, "[[$path]]")
            else -> when (path) {
                "relay" -> checkKeyValues(table, path, RELAY_KEYS)
                "acl" -> checkKeyValues(table, path, ACL_KEYS)
                "wot" -> checkKeyValues(table, path, WOT_KEYS)
                "nip43" -> checkKeyValues(table, path, NIP43_KEYS)
                "nip29" -> checkKeyValues(table, path, NIP29_KEYS)
                "spider" -> checkKeyValues(table, path, SPIDER_KEYS)
                "cordn" -> checkKeyValues(table, path, CORDN_KEYS)
                "blossom" -> checkKeyValues(table, path, BLOSSOM_KEYS)
                "buzz" -> checkKeyValues(table, path, BUZZ_KEYS)
                "bridge" -> checkKeyValues(table, path, BRIDGE_KEYS)
                "media" -> checkKeyValues(table, path, MEDIA_KEYS)
                "git" -> checkKeyValues(table, path, GIT_KEYS)
                "nip05" -> checkKeyValues(table, path, NIP05_KEYS)
                "nip05.names" -> {} // free-form name keys — not checked
                "hooks" -> checkKeyValues(table, path, HOOKS_KEYS)
                "search" -> checkKeyValues(table, path, SEARCH_KEYS)
                "ip_gate" -> checkKeyValues(table, path, IP_GATE_KEYS)
                "wot_exempt_limits" -> checkKeyValues(table, path, WOT_EXEMPT_LIMITS_KEYS)
                "log" -> checkKeyValues(table, path, LOG_KEYS)
                "status" -> checkKeyValues(table, path, STATUS_KEYS)
                "limits_message" -> checkKeyValues(table, path, LIMITS_MESSAGE_KEYS)
                "cost_weights" -> checkKeyValues(table, path, COST_WEIGHTS_KEYS)
                // A bare `[tier]` header allows no leaf keys of its own; its
                // `[tier.<name>]` sub-tables are scanned below.
                "tier" -> checkKeyValues(table, path, emptySet())
                else -> when {
                    // Any tier name is accepted here; only the keys inside `[tier.<name>]` are
                    // checked, not the name itself.
                    comp.size == 2 && comp[0] == "tier" -> checkKeyValues(table, path, TIER_KEYS)
                    // The multiplier table is accepted under every tier name, with the middle
                    // component left unchecked.
                    comp.size == 3 && comp[0] == "tier" && comp[2] == "behavior_multiplier" ->
                        checkKeyValues(table, path, MULTIPLIER_KEYS)
                    path == "acl_rule.source" -> checkKeyValues(table, path, ACL_SOURCE_KEYS)
                    else -> unknownTable(table, "[$path]")
                }
            }
        }
    }

    /**
     * Checks one regular table's leaf keys against [allowed], warns each unknown key, and
     * recurses into any nested table via [scanTable].
     */
    private fun checkKeyValues(table: TomlTable, path: String, allowed: Set<String>) {
        for (child in table.children) {
            when {
                child is TomlStubEmptyNode -> {} // synthetic
                child is TomlTable -> scanTable(child)
                // Wrapper nodes carry the array's name, so checking them would warn about a
                // section name as if it were a key.
                child is TomlArrayOfTablesElement -> {} // container marker — not a key
                child.name !in allowed ->
                    warnings += "unknown key \"${child.name}\" in [$path] (line ${child.lineNo})"
            }
        }
    }

    /**
     * Records each array-of-tables element's source line (document order) into [lines] and
     * checks the element's leaf keys against [allowed].
     *
     * The AST nests an array-of-tables's elements under a [TomlArrayOfTablesElement]
     * wrapper, so this descends into the wrapper's children: recurse into a nested
     * [TomlTable] and check each leaf against [allowed]. The wrapper's own `lineNo` is the
     * element's line.
     */
    private fun scanArrayTable(
        table: TomlTable,
        path: String,
        allowed: Set<String>,
        lines: MutableList<Int>,
    ) {
        for (item in table.children) {
            // Only element wrappers count, so exactly one line is recorded per element and each
            // list's size equals its element count.
            if (item !is TomlArrayOfTablesElement) continue
            lines += item.lineNo
            for (child in item.children) {
                when {
                    child is TomlStubEmptyNode -> {} // synthetic
                    // A sub-table inside an element, such as `[acl_rule.source]`, is rescanned
                    // under its full dotted path, which is why that path has its own case in
                    // scanTable.
                    child is TomlTable -> scanTable(child)
                    child.name !in allowed ->
                        warnings += "unknown key \"${child.name}\" in [[$path]] (line ${child.lineNo})"
                }
            }
        }
    }

    private fun unknownTable(table: TomlTable, rendered: String) {
        // A table the parser created without a header in the source is skipped, so no warning
        // points at a line the user never wrote.
        if (table.isSynthetic) return // not an authored table
        // The unknown table's children are not scanned, so its keys produce no further warnings
        // beyond this one.
        warnings += "unknown table $rendered (line ${table.lineNo})"
    }
}
