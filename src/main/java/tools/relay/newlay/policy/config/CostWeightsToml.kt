/*
 * Carries cost-weight overrides read from TOML, with snake_case field names, and converts them
 * into a complete CostWeights in which each unset field takes the value of a default-constructed
 * CostWeights.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable
import tools.relay.newlay.policy.CostWeights

/** TOML override for [CostWeights]; null fields keep the default. */
@Serializable
data class CostWeightsToml(
    val base: Int? = null,
    val ids_divisor: Int? = null,
    val authors_divisor: Int? = null,
    val kinds_divisor: Int? = null,
    val tag_divisor: Int? = null,
    val unbounded_multiplier: Int? = null,
    val per_filter_surcharge: Int? = null,
    val search_multiplier: Int? = null,
    val count_multiplier: Int? = null,
    val min_cost: Int? = null,
    val max_cost: Int? = null,
) {
    /**
     * Builds a complete weight set field by field: each override is used if present, otherwise the
     * matching default.
     */
    fun toCostWeights(): CostWeights {
        // A single default instance is built here and supplies every fallback value below.
        val d = CostWeights()
        // For example, a table containing only max_cost = 500 gives the default weights with
        // maxCost set to 500. This method performs no range check, so a zero divisor is passed on
        // as given.
        return CostWeights(
            base = base ?: d.base,
            idsDivisor = ids_divisor ?: d.idsDivisor,
            authorsDivisor = authors_divisor ?: d.authorsDivisor,
            kindsDivisor = kinds_divisor ?: d.kindsDivisor,
            tagDivisor = tag_divisor ?: d.tagDivisor,
            unboundedMultiplier = unbounded_multiplier ?: d.unboundedMultiplier,
            perFilterSurcharge = per_filter_surcharge ?: d.perFilterSurcharge,
            searchMultiplier = search_multiplier ?: d.searchMultiplier,
            countMultiplier = count_multiplier ?: d.countMultiplier,
            minCost = min_cost ?: d.minCost,
            maxCost = max_cost ?: d.maxCost,
        )
    }
}
