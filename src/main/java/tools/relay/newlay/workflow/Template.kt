package tools.relay.newlay.workflow

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import tools.relay.newlay.core.Bech32

/** `{{ variable | filter }}` template expansion against trigger context and prior step outputs. */
internal object Template {
    @Throws(WorkflowException::class)
    fun resolve(
        template: String,
        trigger: TriggerContext,
        stepOutputs: Map<String, JsonElement>,
    ): String {
        // Fast path: text with no opening marker is returned unchanged and never reaches filter
        // parsing.
        if (!template.contains("{{")) return template

        val out = StringBuilder(template.length)
        var remaining = template
        while (true) {
            val start = remaining.indexOf("{{")
            if (start < 0) { out.append(remaining); break }
            out.append(remaining, 0, start)
            // Scanning resumes after the marker, so a "}}" before the next "{{" is copied through
            // as literal text.
            remaining = remaining.substring(start + 2)
            val end = remaining.indexOf("}}")
            if (end < 0) {
                // Unclosed `{{` — pass through.
                out.append("{{").append(remaining)
                break
            }
            // Everything between the markers is taken as one expression; a nested "{{" becomes
            // part of the variable path.
            val inner = remaining.substring(0, end).trim()
            remaining = remaining.substring(end + 2)

            val pipe = inner.indexOf('|')
            val varPath = if (pipe >= 0) inner.substring(0, pipe).trim() else inner.trim()
            val filter = if (pipe >= 0) inner.substring(pipe + 1).trim() else null

            var value = resolveVariable(varPath, trigger, stepOutputs)
            if (value == null) {
                // An unresolved variable is re-emitted with the trimmed inner text, so spacing
                // inside the braces may change, and any filter is not applied.
                out.append("{{").append(inner).append("}}")
                continue
            }
            if (filter != null) value = applyFilter(value, filter)
            out.append(value)
        }
        return out.toString()
    }

    /** Resolve a dotted variable path to a string, or null when the variable is absent. */
    private fun resolveVariable(
        path: String,
        trigger: TriggerContext,
        stepOutputs: Map<String, JsonElement>,
    ): String? {
        if (path.startsWith("trigger.")) return trigger.getField(path.removePrefix("trigger."))

        if (path.startsWith("steps.")) {
            // limit = 3 keeps dots inside the key; e.g. "a.output.x.y" gives step "a", key "x.y"
            // as a single field name.
            val parts = path.removePrefix("steps.").split('.', limit = 3)
            if (parts.size != 3) return null
            val (stepId, section, key) = parts
            if (section != "output") return null // only steps.<id>.output.<field> is supported
            // Steps whose output is not a JSON object resolve as absent rather than failing.
            val output = stepOutputs[stepId] as? JsonObject ?: return null
            val v = output[key] ?: return null
            return jsonToTemplateString(v)
        }

        return null
    }

    /**
     * Render a JSON value for template insertion — primitive contents without quotes, null as
     * the empty string, everything else as its compact serialization.
     */
    internal fun jsonToTemplateString(v: JsonElement): String = when {
        v is JsonNull -> ""
        v is JsonPrimitive && v.isString -> v.content // raw content — NOT v.toString() (which re-escapes)
        v is JsonPrimitive -> v.content // numbers/booleans render as their literal
        else -> v.toString() // objects/arrays as JSON
    }

    @Throws(WorkflowException::class)
    private fun applyFilter(value: String, filter: String): String {
        val f = filter.trim()
        if (f.startsWith("truncate(") && f.endsWith(")")) {
            // e.g. "truncate( 5 )" yields n = 5; value.take(n) returns the whole value when it is
            // shorter than n.
            val nStr = f.removePrefix("truncate(").removeSuffix(")").trim()
            // A negative count is rejected the same way as a non-number.
            val n = nStr.toIntOrNull()?.takeIf { it >= 0 }
                ?: throw WorkflowException("template error: truncate() requires a number, got: $nStr")
            return value.take(n)
        }
        // Pubkey → npub conversion; falls back to the raw value when encoding yields null.
        if (f == "npub" || f == "truncate_pubkey") {
            // Both filter names apply the same conversion.
            return Bech32.encodeNpub(value) ?: value
        }
        // Unknown filters throw instead of passing through, so a misspelled filter fails the whole
        // template.
        throw WorkflowException("template error: unknown filter: $f")
    }
}
