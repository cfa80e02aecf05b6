/*
 * Evaluates a boolean condition string against trigger data and the outputs of earlier steps.
 * `evaluate` checks the byte length, builds a flat map of variable names from webhook fields,
 * fixed trigger fields and JSON-object step outputs, then hands the string and map to a fresh
 * `Evaluator`. `Evaluator` parses and computes in one recursive-descent pass without building a
 * tree, moving a shared cursor `pos` and counting work in `ops`. Each grammar level calls `tick`,
 * so very long or deeply nested input fails once the budget runs out. The private `EvalError` is
 * caught in `evaluate` and rethrown as `WorkflowException` with the expression quoted.
 */
package tools.relay.newlay.workflow

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Built-in condition evaluator.
 *
 * Hermetic, sandboxed expression evaluator with no external dependencies. It
 * evaluates a typed predicate expression over trigger metadata and step
 * outputs, returning a `Bool`.
 *
 * ## Expression syntax
 *
 * A small declarative expression language:
 * - Comparison: `==`, `!=`, `>`, `<`, `>=`, `<=`
 * - Logical: `&&`, `||`, `!`, grouping with `(` / `)`
 * - String functions: `str_starts_with(s, prefix)`, `str_len(s)`,
 *   `str_contains(s, needle)`, `str_ends_with(s, suffix)`
 * - Literals: integers, reals, quoted strings, `true`, `false`
 * - Variables declared in [buildVariables] below.
 *
 * Supported variables:
 * - `trigger_<key>` — webhook fields of the trigger (string)
 * - `trigger_text` — the message text (string)
 * - `trigger_author` — message author (string)
 * - `trigger_channel_id` — channel ID (string)
 * - `trigger_timestamp` — timestamp (string)
 * - `trigger_emoji` — emoji name (string)
 * - `trigger_message_id` — message ID (string)
 * - `steps_<id>_output_<field>` — fields of the JSON-object outputs of steps
 *   in the current run.
 *
 * Referencing an undefined variable is an evaluation error.
 */
object Condition {
    /** Maximum condition-expression length in bytes. */
    const val MAX_EXPR_LEN: Int = 4096
    /**
     * Cap on `tick` calls for one evaluation; parsing steps, string-literal characters and call
     * arguments each count once.
     */
    private const val MAX_OPS = 100_000

    /** Expression value. */
    sealed class Value {
        class Str(val v: String) : Value()
        class Int(val v: Long) : Value()
        class Dbl(val v: kotlin.Double) : Value()
        class Bool(val v: Boolean) : Value()
        /**
         * Produced only from a JSON null in a step output; no literal yields it, and it equals
         * only another `Empty`.
         */
        data object Empty : Value()
    }

    private class EvalError(message: String) : kotlin.Exception(message)

    /** Evaluate [expr] against [trigger] + [stepOutputs] (the run's step
     *  outputs map; entries whose value is a JSON object contribute
     *  variables). Throws [WorkflowException] with a
     *  `condition evaluation error:` message on any malformed or ill-typed
     *  expression. */
    fun evaluate(
        expr: String,
        trigger: TriggerContext,
        stepOutputs: Map<String, JsonElement>,
    ): Boolean {
        /**
         * The limit is in UTF-8 bytes, so 2000 three-byte characters (6000 bytes) are rejected
         * even though that is under 4096 characters.
         */
        if (expr.encodeToByteArray().size > MAX_EXPR_LEN) {
            throw WorkflowException(
                "condition evaluation error: condition expression exceeds $MAX_EXPR_LEN byte limit"
            )
        }
        val vars = buildVariables(trigger, stepOutputs)
        val parser = Evaluator(expr, vars)
        return try {
            // Only `EvalError` is translated here; any other throwable propagates unchanged.
            parser.evaluateBoolean()
        } catch (e: EvalError) {
            throw WorkflowException(
                "condition evaluation error: '$expr': ${e.message}"
            )
        }
    }

    /** Build the variable map. Webhook fields come first, so the built-in
     *  trigger variables overwrite any webhook field with the same name. */
    private fun buildVariables(
        trigger: TriggerContext,
        stepOutputs: Map<String, JsonElement>,
    ): Map<String, Value> {
        // Order of writes matters: later puts replace earlier ones with the same key.
        val vars = HashMap<String, Value>()
        // A webhook key `user` becomes `trigger_user`; keys already starting with `trigger_` or
        // `steps_` are dropped, and a webhook key `text` is later replaced by the built-in
        // `trigger_text`.
        trigger.webhookFields.forEach { (k, vv) ->
            if (!k.startsWith("trigger_") && !k.startsWith("steps_")) {
                vars["trigger_$k"] = Value.Str(vv)
            }
        }
        vars["trigger_text"] = Value.Str(trigger.text)
        vars["trigger_author"] = Value.Str(trigger.author)
        vars["trigger_channel_id"] = Value.Str(trigger.channelId)
        vars["trigger_timestamp"] = Value.Str(trigger.timestamp)
        vars["trigger_emoji"] = Value.Str(trigger.emoji)
        vars["trigger_message_id"] = Value.Str(trigger.messageId)
        // Step outputs that are not JSON objects add no variables; a field name containing
        // characters other than letters, digits or `_` yields a variable that no identifier can
        // reach.
        for ((stepId, output) in stepOutputs) {
            val obj = output as? JsonObject ?: continue
            for ((field, v) in obj) {
                vars["steps_${stepId}_output_$field"] = jsonToValue(v)
            }
        }
        return vars
    }

    /**
     * Check order decides the type: a quoted "42" stays `Str`, 42 becomes `Int`, 4.5 becomes
     * `Dbl`, and an integer too large for Long falls through to `Dbl`; arrays and objects become
     * `Str` of their JSON text.
     */
    private fun jsonToValue(v: JsonElement): Value = when {
        v is JsonNull -> Value.Empty
        v is JsonPrimitive && v.isString -> Value.Str(v.content)
        v is JsonPrimitive && v.content == "true" -> Value.Bool(true)
        v is JsonPrimitive && v.content == "false" -> Value.Bool(false)
        v is JsonPrimitive && v.content.toLongOrNull() != null ->
            Value.Int(v.content.toLong())
        v is JsonPrimitive && v.content.toDoubleOrNull() != null ->
            Value.Dbl(v.content.toDouble())
        v is JsonPrimitive -> Value.Str(v.content)
        else -> Value.Str(v.toString())
    }

    /**
     * Single use: `pos` and `ops` are never reset, so each evaluation builds a new instance.
     */
    private class Evaluator(
        private val src: String,
        private val vars: Map<String, Value>,
    ) {
        private var pos = 0
        private var ops = 0

        fun evaluateBoolean(): Boolean {
            val v = parseOr()
            skipWs()
            // Everything must be consumed; `true false` stops after `true` with `pos` at the space
            // and fails here.
            if (pos < src.length) err("unexpected trailing input at position $pos")
            return (v as? Value.Bool)?.v ?: err("expression did not evaluate to a boolean")
        }

        private fun tick() {
            ops++
            if (ops > MAX_OPS) err("evaluation timed out (operation budget exceeded)")
        }

        private fun err(message: String): Nothing = throw EvalError(message)

        // Lexical helpers
        private fun skipWs() {
            while (pos < src.length && src[pos].isWhitespace()) pos++
        }

        /**
         * Skips whitespace first, so `pos` moves even when the answer is false.
         */
        private fun peek(s: String): Boolean {
            skipWs()
            return src.startsWith(s, pos)
        }

        private fun consume(s: String): Boolean {
            if (!peek(s)) return false
            pos += s.length
            return true
        }

        // Grammar, lowest precedence first
        private fun parseOr(): Value {
            tick()
            var v = parseAnd()
            // Left-associative; the right side is always parsed and evaluated even when the left
            // is true, so `true || 1` still fails with an operand error.
            while (peek("||")) {
                consume("||")
                val l = (v as? Value.Bool)?.v ?: err("'||' requires boolean operands")
                val r = (parseAnd() as? Value.Bool)?.v ?: err("'||' requires boolean operands")
                v = Value.Bool(l || r)
            }
            return v
        }

        private fun parseAnd(): Value {
            tick()
            var v = parseCmp()
            // Same evaluation rule as `||`: both operands are always evaluated, with no
            // short-circuiting.
            while (peek("&&")) {
                consume("&&")
                val l = (v as? Value.Bool)?.v ?: err("'&&' requires boolean operands")
                val r = (parseCmp() as? Value.Bool)?.v ?: err("'&&' requires boolean operands")
                v = Value.Bool(l && r)
            }
            return v
        }

        /**
         * Allows at most one comparison per level: in `1 < 2 < 3` the second `<` is left unread
         * and ends as trailing input. Comparison binds tighter than `&&`, and its operands are
         * unary, so `!a == b` means `(!a) == b`.
         */
        private fun parseCmp(): Value {
            tick()
            val lhs = parseUnary()
            // longest-first
            val op = listOf("==", "!=", "<=", ">=", "<", ">").firstOrNull { peek(it) }
                ?: return lhs
            consume(op)
            val rhs = parseUnary()
            return Value.Bool(compare(lhs, op, rhs))
        }

        private fun compare(a: Value, op: String, b: Value): Boolean {
            tick()
            if (op == "==" || op == "!=") {
                val eq = structuralEquals(a, b)
                return if (op == "==") eq else !eq
            }
            // Ints and Dbls are compared as doubles, so 2 < 2.5 works; two Ints compare exactly,
            // by the sign of their Long comparison, so Longs above 2^53 keep their order.
            val nums = numericPair(a, b)
            if (nums != null) {
                // An Int pair becomes (sign, 0.0); for 9007199254740993 vs 9007199254740992 this
                // gives (1.0, 0.0), so `>` holds, though both round to the same double.
                val (x, y) = if (a is Value.Int && b is Value.Int) a.v.compareTo(b.v).toDouble() to 0.0 else nums
                return when (op) {
                    "<" -> x < y
                    ">" -> x > y
                    "<=" -> x <= y
                    else -> x >= y
                }
            }
            // Strings order by UTF-16 code units, so "Z" < "a"; Bool and Empty have no ordering
            // and reach the error below.
            if (a is Value.Str && b is Value.Str) {
                val ord = a.v.compareTo(b.v)
                return when (op) {
                    "<" -> ord < 0
                    ">" -> ord > 0
                    "<=" -> ord <= 0
                    else -> ord >= 0
                }
            }
            err("'$op' requires two numbers or two strings")
        }

        /**
         * Never errors: mixed kinds are unequal (`"1" == 1` is false), while `Int` against `Dbl`
         * compares as doubles, so `2 == 2.0` is true.
         */
        private fun structuralEquals(a: Value, b: Value): Boolean {
            if (a is Value.Int && b is Value.Int) return a.v == b.v
            val nums = numericPair(a, b)
            if (nums != null) return nums.first == nums.second
            return when {
                a is Value.Str && b is Value.Str -> a.v == b.v
                a is Value.Bool && b is Value.Bool -> a.v == b.v
                a is Value.Empty && b is Value.Empty -> true
                else -> false
            }
        }

        /**
         * Null unless both sides are numeric; this is how callers detect a mixed or non-numeric
         * pair.
         */
        private fun numericPair(a: Value, b: Value): kotlin.Pair<kotlin.Double, kotlin.Double>? {
            val x = when (a) {
                is Value.Int -> a.v.toDouble()
                is Value.Dbl -> a.v
                else -> return null
            }
            val y = when (b) {
                is Value.Int -> b.v.toDouble()
                is Value.Dbl -> b.v
                else -> return null
            }
            return x to y
        }

        private fun parseUnary(): Value {
            tick()
            skipWs()
            // '!' as not, '!=' belongs to comparison, handled above
            if (pos < src.length && src[pos] == '!' && (pos + 1 >= src.length || src[pos + 1] != '=')) {
                pos++
                val b = (parseUnary() as? Value.Bool)?.v
                    ?: err("'!' requires a boolean operand")
                return Value.Bool(!b)
            }
            return parsePrimary()
        }

        private fun parsePrimary(): Value {
            tick()
            skipWs()
            if (pos >= src.length) err("unexpected end of expression")
            val c = src[pos]
            // Parentheses re-enter the lowest precedence level, so any full expression can be
            // grouped.
            if (c == '(') {
                pos++
                val v = parseOr()
                skipWs()
                if (!consume(")")) err("expected ')'")
                return v
            }
            if (c == '"') return Value.Str(parseStringLiteral())
            // A minus sign counts only when a digit follows it directly: `- 5` is an unexpected
            // character, and `3-1` reads `3` and leaves `-1` as trailing input.
            if (c.isDigit() || (c == '-' && pos + 1 < src.length && src[pos + 1].isDigit())) {
                return parseNumber()
            }
            if (c.isLetter() || c == '_') return parseIdentifier()
            err("unexpected character '$c' at position $pos")
        }

        /**
         * Only the escapes backslash-quote, double backslash, `\n` and `\t` are accepted; every
         * character costs one tick.
         */
        private fun parseStringLiteral(): String {
            pos++ // opening "
            val out = StringBuilder()
            while (pos < src.length) {
                tick()
                when (val ch = src[pos]) {
                    '"' -> {
                        pos++
                        return out.toString()
                    }
                    '\\' -> {
                        if (pos + 1 >= src.length) err("unterminated escape in string literal")
                        val esc = src[pos + 1]
                        val mapped = when (esc) {
                            '"' -> '"'
                            '\\' -> '\\'
                            'n' -> '\n'
                            't' -> '\t'
                            else -> err("unknown escape '\\$esc'")
                        }
                        out.append(mapped)
                        pos += 2
                    }
                    else -> {
                        out.append(ch)
                        pos++
                    }
                }
            }
            err("unterminated string literal")
        }

        /**
         * No exponent form: `1e5` reads `1` and leaves `e5` as trailing input. An integer literal
         * beyond the Long range fails with a bad number literal.
         */
        private fun parseNumber(): Value {
            val start = pos
            if (src[pos] == '-') pos++
            while (pos < src.length && src[pos].isDigit()) pos++
            var isReal = false
            // Any '.' after the integer part makes the literal a real.
            if (pos < src.length && src[pos] == '.') {
                isReal = true
                pos++
                while (pos < src.length && src[pos].isDigit()) pos++
            }
            val text = src.substring(start, pos)
            return if (isReal) {
                Value.Dbl(text.toDoubleOrNull() ?: err("bad number literal '$text'"))
            } else {
                Value.Int(text.toLongOrNull() ?: err("bad number literal '$text'"))
            }
        }

        /**
         * `true` and `false` are reserved; any other name followed by `(`, even after whitespace,
         * is treated as a call, and otherwise it is looked up as a variable.
         */
        private fun parseIdentifier(): Value {
            val start = pos
            while (pos < src.length && (src[pos].isLetterOrDigit() || src[pos] == '_')) pos++
            val ident = src.substring(start, pos)
            if (ident == "true") return Value.Bool(true)
            if (ident == "false") return Value.Bool(false)
            skipWs()
            if (pos < src.length && src[pos] == '(') return callFunction(ident)
            return vars[ident] ?: err("variable identifier '$ident' is not defined")
        }

        /**
         * Each argument is a full expression, so calls and comparisons can nest; all arguments are
         * evaluated before the name is checked, so an unknown function is reported only after its
         * arguments parse. A trailing comma, as in `f(a,)`, fails on the `)`.
         */
        private fun callFunction(name: String): Value {
            pos++ // '('
            val args = mutableListOf<Value>()
            skipWs()
            if (!consume(")")) {
                while (true) {
                    tick()
                    args.add(parseOr())
                    skipWs()
                    if (consume(")")) break
                    if (!consume(",")) err("expected ',' or ')' in argument list")
                }
            }
            // Fails both when argument `i` is missing and when it is not a string.
            fun str(name: String, i: Int): String =
                (args.getOrNull(i) as? Value.Str)?.v
                    ?: err("$name() expects string arguments")
            return when (name) {
                "str_starts_with" -> {
                    if (args.size != 2) err("str_starts_with() takes 2 arguments")
                    Value.Bool(str(name, 0).startsWith(str(name, 1)))
                }
                "str_ends_with" -> {
                    if (args.size != 2) err("str_ends_with() takes 2 arguments")
                    Value.Bool(str(name, 0).endsWith(str(name, 1)))
                }
                "str_contains" -> {
                    if (args.size != 2) err("str_contains() takes 2 arguments")
                    Value.Bool(str(name, 0).contains(str(name, 1)))
                }
                // Length in UTF-8 bytes, not UTF-16 code units.
                "str_len" -> {
                    if (args.size != 1) err("str_len() takes 1 argument")
                    // For "é" this returns 2, not 1.
                    Value.Int(str(name, 0).encodeToByteArray().size.toLong())
                }
                else -> err("unknown function '$name'")
            }
        }
    }
}
