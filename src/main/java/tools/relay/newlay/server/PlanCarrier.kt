package tools.relay.newlay.server

import tools.relay.newlay.store.QueryPlans

/**
 * A dispatch that can carry prebuilt query plans.
 */
interface PlanCarrier {
    /** Carries [plans]. */
    fun carryPlans(plans: QueryPlans)
}
