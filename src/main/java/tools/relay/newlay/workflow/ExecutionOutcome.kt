/*
 * Describes how a workflow run ended: it finished with its step outputs and step count, failed at
 * a step index with an error and optional code, or suspended at a step awaiting an approval token.
 */
package tools.relay.newlay.workflow

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

sealed class ExecutionOutcome {
    class Completed(
        val trace: List<JsonObject>,
        val stepOutputs: Map<String, JsonElement>,
        val stepCount: Int,
    ) : ExecutionOutcome()

    class Failed(
        val error: String,
        val stepIndex: Int,
        val trace: List<JsonObject>,
        val code: String? = null,
    ) : ExecutionOutcome()

    class Suspended(
        val approvalToken: String,
        val stepIndex: Int,
        val trace: List<JsonObject>,
        val stepOutputs: Map<String, JsonElement>,
    ) : ExecutionOutcome()
}
