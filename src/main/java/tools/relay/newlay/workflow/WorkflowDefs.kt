/*
 * Turns YAML text into a checked WorkflowDef: the text becomes a YamlNode tree, which is mapped
 * into the definition, trigger, step and action types, and the result is then run through
 * validate. Shape errors found during mapping throw WorkflowException with an "invalid YAML"
 * prefix, while rule violations in validate use "invalid definition", so the two kinds can be told
 * apart by message. validate is public and can also check definitions built without YAML.
 */
package tools.relay.newlay.workflow

object WorkflowDefs {
    fun parseYaml(yaml: String): WorkflowDef {
        val root = try {
            parseYamlTree(yaml)
        } catch (e: YamlParseException) {
            // Parser failures are rewrapped so callers only need to catch WorkflowException.
            throw WorkflowException("invalid YAML: ${e.message}")
        }
        val def = mapDef(root)
        // Validation runs after mapping, so a badly shaped field is reported before any rule check
        // is made.
        validate(def)
        return def
    }

    private fun mapDef(root: YamlNode): WorkflowDef {
        val m = asMap(root, "workflow definition")
        val name = str(m, "name") ?: yamlErr("missing field `name`")
        val description = optStr(m, "description")
        val trigger = m["trigger"]?.let { mapTrigger(it) } ?: yamlErr("missing field `trigger`")
        val stepsNode = m["steps"] ?: yamlErr("missing field `steps`")
        val seq = (stepsNode as? YamlNode.Seq) ?: yamlErr("`steps` must be a sequence")
        val steps = seq.items.map { mapStep(it) }
        // A missing or explicit null `enabled` means the workflow is on; strings such as "yes" are
        // rejected rather than coerced.
        val enabled = when (val e = m["enabled"]) {
            null, YamlNode.Null -> true
            is YamlNode.Bool -> e.value
            else -> yamlErr("`enabled` must be a boolean")
        }
        return WorkflowDef(name, description, trigger, steps, enabled)
    }

    private fun mapTrigger(node: YamlNode): TriggerDef {
        val m = asMap(node, "trigger")
        val kind = str(m, "on") ?: yamlErr("missing field `on` in trigger")
        // The `on` value picks the variant, and each variant reads only its own optional keys; any
        // other keys in the trigger map are ignored.
        return when (kind) {
            "message_posted" -> TriggerDef.MessagePosted(optStr(m, "filter"))
            "reaction_added" -> TriggerDef.ReactionAdded(optStr(m, "emoji"))
            "schedule" -> TriggerDef.Schedule(cron = optStr(m, "cron"), interval = optStr(m, "interval"))
            "webhook" -> TriggerDef.Webhook
            "diff_posted" -> TriggerDef.DiffPosted(optStr(m, "filter"))
            else -> yamlErr("unknown trigger variant `$kind`")
        }
    }

    private fun mapStep(node: YamlNode): Step {
        val m = asMap(node, "step")
        val id = str(m, "id") ?: yamlErr("missing field `id` in step")
        val name = optStr(m, "name")
        val ifExpr = optStr(m, "if")
        // Missing or null gives no timeout value; a negative number is rejected, and a float or
        // string falls to the "must be an integer" error.
        val timeoutSecs = when (val t = m["timeout_secs"]) {
            null, YamlNode.Null -> null
            is YamlNode.Num -> {
                if (t.value < 0) yamlErr("`timeout_secs` must be non-negative")
                t.value
            }
            else -> yamlErr("`timeout_secs` must be an integer")
        }
        return Step(
            id = id,
            name = name,
            ifExpr = ifExpr,
            timeoutSecs = timeoutSecs,
            action = mapAction(m),
        )
    }

    private fun mapAction(m: Map<String, YamlNode>): ActionDef {
        val action = str(m, "action") ?: yamlErr("missing field `action` in step")
        // Local helper for required action fields whose error names both the field and the action.
        fun req(field: String): String =
            str(m, field) ?: yamlErr("missing field `$field` for action `$action`")
        return when (action) {
            "send_message" -> ActionDef.SendMessage(req("text"), optStr(m, "channel"))
            "add_reaction" -> ActionDef.AddReaction(req("emoji"))
            "call_webhook" -> {
                // Header values go through scalarText, so a number such as 5 becomes "5", while a
                // nested map or list throws.
                val headers = when (val h = m["headers"]) {
                    null, YamlNode.Null -> null
                    is YamlNode.Map -> h.entries.entries.associate { (k, v) ->
                        k to (scalarText(v) ?: yamlErr("header values must be strings"))
                    }
                    else -> yamlErr("`headers` must be a map")
                }
                ActionDef.CallWebhook(req("url"), optStr(m, "method"), headers, optStr(m, "body"))
            }
            "delay" -> ActionDef.Delay(req("duration"))
            "send_dm" -> ActionDef.SendDm(req("to"), req("text"))
            "set_channel_topic" -> ActionDef.SetChannelTopic(req("topic"))
            "request_approval" -> ActionDef.RequestApproval(
                req("from"),
                req("message"),
                optStr(m, "timeout"),
            )
            else -> yamlErr("unknown action variant `$action`")
        }
    }

    /**
     * Stops at the first violation found, checking the name, then the steps, then the schedule
     * trigger, if any.
     */
    fun validate(def: WorkflowDef) {
        if (def.name.isBlank()) defErr("name is required and must not be empty")
        if (def.steps.isEmpty()) defErr("at least one step is required")

        val seenStepIds = HashSet<String>()
        for (step in def.steps) {
            if (step.id.isBlank()) defErr("step id must not be empty")
            if (!isValidStepId(step.id))
                defErr("step id '${step.id}' is invalid: must contain only alphanumeric characters and underscores")
            // HashSet.add returns false on a repeat, so ids a, b, a fail at the third step.
            if (!seenStepIds.add(step.id)) defErr("duplicate step id: ${step.id}")
        }

        (def.trigger as? TriggerDef.Schedule)?.let { s ->
            if (s.cron == null && s.interval == null)
                defErr("schedule trigger requires either 'cron' or 'interval'")
            // Together with the previous check, this requires exactly one of cron and interval.
            if (s.cron != null && s.interval != null)
                defErr("schedule trigger cannot specify both 'cron' and 'interval'; use one or the other")
            // The cron text is normalized before parsing, and a null result from Cron.parse counts
            // as invalid.
            s.cron?.let { cron ->
                if (Cron.parse(Cron.normalize(cron)) == null) defErr("invalid cron expression '$cron'")
            }
            s.interval?.let { interval ->
                val secs = try {
                    parseDurationSecs(interval)
                } catch (_: WorkflowException) {
                    // The WorkflowException from parseDurationSecs is replaced with a message that
                    // shows the accepted formats.
                    defErr("invalid interval '$interval': expected a duration like '30m', '1h', or '60s'")
                }
                // "30s" parses to 30 and is rejected, while "1m" gives exactly 60 and passes.
                if (secs < 60) defErr("interval must be at least 60s (cron loop ticks every 60 seconds)")
            }
        }
    }

    /**
     * Allows 1 to 64 ASCII letters, digits or underscores, so "step-1" fails on the hyphen and
     * accented letters fail as well.
     */
    private fun isValidStepId(id: String): Boolean =
        id.isNotEmpty() && id.length <= 64 && id.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' }

    private fun asMap(node: YamlNode, what: String): Map<String, YamlNode> =
        (node as? YamlNode.Map)?.entries ?: yamlErr("$what must be a map")

    /**
     * Renders a scalar as text, so true becomes "true"; Seq, Map and Null give null, which lets
     * callers report a type error.
     */
    private fun scalarText(node: YamlNode): String? = when (node) {
        is YamlNode.Str -> node.value
        is YamlNode.Bool -> node.value.toString()
        is YamlNode.Num -> node.value.toString()
        is YamlNode.Dbl -> node.value.toString()
        else -> null
    }

    /**
     * A missing key and an explicit null both give null, but a list or map value throws; required
     * fields add their own ?: yamlErr.
     */
    private fun str(m: Map<String, YamlNode>, key: String): String? =
        when (val v = m[key]) {
            null, YamlNode.Null -> null
            else -> scalarText(v) ?: yamlErr("`$key` must be a string")
        }

    /**
     * Behaves exactly like str and is used where a missing value is allowed.
     */
    private fun optStr(m: Map<String, YamlNode>, key: String): String? = str(m, key)

    private fun yamlErr(message: String): Nothing = throw WorkflowException("invalid YAML: $message")
    private fun defErr(message: String): Nothing = throw WorkflowException("invalid definition: $message")
}
