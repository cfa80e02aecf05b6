package tools.relay.newlay.workflow

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ── Executor ───────────────────────────────────────────────────────────────

object Executor {

    /**
     * Default per-step timeout, used when a step sets no timeout of its own.
     */
    const val DEFAULT_STEP_TIMEOUT_SECS: Long = 300L

    /** Outcome of executing a single step. */
    private sealed class StepResult {
        class Completed(
            val output: JsonObject,
        ) : StepResult()

        class Suspended(
            val approvalToken: String,
        ) : StepResult()
    }

    /**
     * Execute steps from `startIndex` onward.
     *
     * If [initialOutputs] is non-empty the executor seeds its step-output bag
     * with those values, enabling resume execution to carry forward prior step
     * outputs that templates may reference.
     *
     * Each step is wrapped in an overall timeout
     * (step.timeout_secs ?: [DEFAULT_STEP_TIMEOUT_SECS]) so a hung action
     * bounds time instead of stalling the run indefinitely.
     */
    suspend fun executeSteps(
        def: WorkflowDef,
        trigger: TriggerContext,
        run: RunHandle,
        sink: ActionSink,
        startIndex: Int = 0,
        initialOutputs: Map<String, JsonElement> = emptyMap(),
        defaultTimeoutSecs: Long = DEFAULT_STEP_TIMEOUT_SECS,
    ): ExecutionOutcome {
        // This is a copy, so writing new step outputs never changes the caller's initialOutputs
        // map. Outputs seeded here can be overwritten by a step with the same id that runs again.
        val stepOutputs: MutableMap<String, JsonElement> = HashMap(initialOutputs)
        val trace = mutableListOf<JsonObject>()

        for ((idx, step) in def.steps.withIndex()) {
            // Steps before startIndex are skipped without any trace entry. On resume, the caller
            // supplies their outputs through initialOutputs, for example from outputsFromTrace.
            if (idx < startIndex) continue

            // Evaluate `if` condition
            val ifExpr = step.ifExpr
            if (ifExpr != null) {
                val conditionMet: Boolean
                try {
                    conditionMet = Condition.evaluate(ifExpr, trigger, stepOutputs)
                } catch (e: WorkflowException) {
                    // When the exception carries no code, a fixed code is used here. The dispatch
                    // failure path passes e.code through as is, so its code may be null.
                    val code = e.code ?: "condition_evaluation_failed"
                    return ExecutionOutcome.Failed(
                        error = e.message ?: "condition error",
                        stepIndex = idx,
                        trace = trace,
                        code = code,
                    )
                }
                // A false condition adds a "skipped" trace entry with no output. Later templates
                // that reference this step therefore find no entry for it.
                if (!conditionMet) {
                    trace.add(buildJsonObject {
                        put("step_id", step.id)
                        put("status", "skipped")
                    })
                    continue
                }
            }

            // Resolve templates in action fields
            val resolvedAction: ActionDef
            try {
                resolvedAction = resolveStepTemplates(step, trigger, stepOutputs)
            } catch (e: WorkflowException) {
                val code = e.code ?: "template_resolution_failed"
                return ExecutionOutcome.Failed(
                    error = e.message ?: "template error",
                    stepIndex = idx,
                    trace = trace,
                    code = code,
                )
            }

            // Execute the action, bounded by the per-step timeout.
            val timeoutSecs = step.timeoutSecs ?: defaultTimeoutSecs
            val result: StepResult
            try {
                // The timeout covers the whole dispatch, including a Delay step's sleep and the
                // wait on the sink. For example, a 300s timeout gives a 300000 ms budget. A Delay
                // longer than the step timeout fails with step_timeout before the delay check can
                // matter.
                result = withTimeout(timeoutSecs * 1000L) {
                    dispatch(step, idx, resolvedAction, trigger, run, sink)
                }
            } catch (e: TimeoutCancellationException) {
                return ExecutionOutcome.Failed(
                    error = "step '${step.id}' timed out after ${timeoutSecs}s",
                    stepIndex = idx,
                    trace = trace,
                    code = "step_timeout",
                )
            } catch (e: WorkflowException) {
                return ExecutionOutcome.Failed(
                    error = e.message ?: "step failed",
                    stepIndex = idx,
                    trace = trace,
                    code = e.code,
                )
            } catch (e: Exception) {
                // Catching Exception also catches coroutine cancellation; rethrowing it keeps an
                // outer cancel from being reported as a step failure. The timeout case is caught
                // first above, so only cancellation from outside reaches here.
                if (e is CancellationException) throw e
                return ExecutionOutcome.Failed(
                    error = "step '${step.id}' failed: ${e.message ?: e.toString()}",
                    stepIndex = idx,
                    trace = trace,
                    code = null,
                )
            }

            when (result) {
                is StepResult.Completed -> {
                    trace.add(buildJsonObject {
                        put("step_id", step.id)
                        put("status", "completed")
                        put("output", result.output)
                    })
                    // Outputs are keyed by step id. A later step with a duplicate id replaces the
                    // earlier output that templates see.
                    stepOutputs[step.id] = result.output
                }
                is StepResult.Suspended -> {
                    // The trace and the outputs up to now are returned, so the run can resume
                    // later. The approval step itself gets no trace entry and no output, and
                    // stepIndex points at it.
                    return ExecutionOutcome.Suspended(
                        approvalToken = result.approvalToken,
                        stepIndex = idx,
                        trace = trace,
                        stepOutputs = stepOutputs,
                    )
                }
            }
        }

        // stepCount equals the step count here, one past the last index, which marks every step
        // as done.
        return ExecutionOutcome.Completed(
            trace = trace,
            stepOutputs = stepOutputs,
            stepCount = def.steps.size,
        )
    }

    /**
     * Dispatch a single resolved action to the appropriate [ActionSink] method.
     */
    private suspend fun dispatch(
        step: Step,
        stepIndex: Int,
        action: ActionDef,
        trigger: TriggerContext,
        run: RunHandle,
        sink: ActionSink,
    ): StepResult = when (action) {
        is ActionDef.SendMessage -> {
            StepResult.Completed(sink.sendMessage(run, action.channel, action.text))
        }
        is ActionDef.SendDm -> {
            StepResult.Completed(sink.sendDm(run, action.to, action.text))
        }
        is ActionDef.SetChannelTopic -> {
            StepResult.Completed(sink.setChannelTopic(run, action.topic))
        }
        is ActionDef.AddReaction -> {
            val messageId = trigger.messageId
            // AddReaction acts only on the triggering message. With an empty id it fails before
            // calling the sink.
            if (messageId.isEmpty()) {
                throw WorkflowException("AddReaction: no trigger.message_id available")
            }
            StepResult.Completed(sink.addReaction(run, action.emoji, messageId))
        }
        is ActionDef.CallWebhook -> {
            // When no method is set, the webhook uses POST, and missing headers become an empty
            // map.
            val method = action.method ?: "POST"
            val headers = action.headers ?: emptyMap()
            StepResult.Completed(sink.callWebhook(run, action.url, method, headers, action.body))
        }
        is ActionDef.RequestApproval -> {
            // When no timeout is set, the approval request defaults to "24h", parsed to seconds
            // here.
            val timeoutSecs = parseDurationSecs(action.timeout ?: "24h")
            val token = sink.requestApproval(run, stepIndex, step.id, action.from, action.message, timeoutSecs)
            StepResult.Suspended(token)
        }
        is ActionDef.Delay -> {
            val secs = parseDurationSecs(action.duration)
            // Delays are capped at MAX_DELAY_SECS because the coroutine really sleeps here. The
            // error message points to the scheduled resume pattern for anything longer.
            if (secs > MAX_DELAY_SECS) {
                throw WorkflowException(
                    "delay exceeds maximum of $MAX_DELAY_SECS seconds (got ${secs}s); " +
                        "use the scheduled resume pattern for long delays"
                )
            }
            kotlinx.coroutines.delay(secs * 1000L)
            StepResult.Completed(buildJsonObject { put("slept_secs", secs) })
        }
    }

    // ── Template helpers ────────────────────────────────────────────────

    private fun resolveTemplate(
        trigger: TriggerContext,
        stepOutputs: Map<String, JsonElement>,
        value: String,
    ): String = Template.resolve(value, trigger, stepOutputs)

    /**
     * A null field stays null instead of being resolved, which keeps optional action fields
     * optional.
     */
    private fun resolveTemplateOrNull(
        trigger: TriggerContext,
        stepOutputs: Map<String, JsonElement>,
        value: String?,
    ): String? = value?.let { resolveTemplate(trigger, stepOutputs, it) }

    /**
     * Resolve template variables in all string-typed fields of a step's action.
     * Returns a new [ActionDef] with templates substituted.
     */
    fun resolveStepTemplates(
        step: Step,
        trigger: TriggerContext,
        stepOutputs: Map<String, JsonElement>,
    ): ActionDef {
        val action = step.action
        return when (action) {
            is ActionDef.SendMessage -> ActionDef.SendMessage(
                text = resolveTemplate(trigger, stepOutputs, action.text),
                channel = resolveTemplateOrNull(trigger, stepOutputs, action.channel),
            )
            is ActionDef.SendDm -> ActionDef.SendDm(
                to = resolveTemplate(trigger, stepOutputs, action.to),
                text = resolveTemplate(trigger, stepOutputs, action.text),
            )
            is ActionDef.SetChannelTopic -> ActionDef.SetChannelTopic(
                topic = resolveTemplate(trigger, stepOutputs, action.topic),
            )
            is ActionDef.AddReaction -> ActionDef.AddReaction(
                emoji = resolveTemplate(trigger, stepOutputs, action.emoji),
            )
            is ActionDef.CallWebhook -> ActionDef.CallWebhook(
                url = resolveTemplate(trigger, stepOutputs, action.url),
                method = action.method,
                headers = action.headers?.mapValues { resolveTemplate(trigger, stepOutputs, it.value) },
                body = resolveTemplateOrNull(trigger, stepOutputs, action.body),
            )
            is ActionDef.RequestApproval -> ActionDef.RequestApproval(
                from = resolveTemplate(trigger, stepOutputs, action.from),
                message = resolveTemplate(trigger, stepOutputs, action.message),
                timeout = action.timeout,
            )
            is ActionDef.Delay -> action // No templates in delay
        }
    }

    /**
     * Build a step-output map from a previous run trace so that downstream
     * steps can reference prior results via templates.
     */
    fun outputsFromTrace(trace: List<JsonObject>): Map<String, JsonElement> {
        val map = HashMap<String, JsonElement>()
        for (entry in trace) {
            val stepId = entry["step_id"]
            // Entries without a string step_id are ignored. Entries without an "output" field,
            // such as skipped steps, are left out, so only completed steps get an entry.
            if (stepId is JsonPrimitive && stepId.isString) {
                val output = entry["output"] ?: continue
                map[stepId.content] = output
            }
        }
        return map
    }

    const val MAX_DELAY_SECS: Long = 270
}
