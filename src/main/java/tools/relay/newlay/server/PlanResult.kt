/*
 * Holds a planning outcome: either a usable QueryPlan or an Invalid message explaining the
 * rejection.
 */
package tools.relay.newlay.server

internal sealed class PlanResult {
    class Ok(val plan: QueryPlan) : PlanResult()
    class Invalid(val message: String) : PlanResult()
}
