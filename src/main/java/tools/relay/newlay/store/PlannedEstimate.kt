package tools.relay.newlay.store

/** Per-filter cost estimates produced from one planning context. */
public class PlannedEstimate(
    public val estimates: List<QueryCostEstimate>,
    public val plans: QueryPlans?,
)
