package tools.relay.newlay.policy

import tools.relay.newlay.core.Filter

/**
 * Filter / COUNT cost. The logical heart is [filterCost]; the concrete numbers are the
 * [CostWeights] you inject.
 *
 * Every number is read from [CostWeights]; the per-filter costs are summed and the total
 * is clamped into [CostWeights.minCost]..[CostWeights.maxCost].
 *
 * @param defaultLimit the divisor for the limit participation coefficient; must be > 0.
 */
fun filterCost(filters: List<Filter>, defaultLimit: Int, weights: CostWeights = CostWeights()): Int {
    // Zero would divide by zero in the limit scaling; a negative value would invert the
    // comparison.
    require(defaultLimit > 0) { "defaultLimit must be > 0" }
    return filters.sumOf { singleFilterCost(it, defaultLimit, weights) }
        .coerceIn(weights.minCost.toLong(), weights.maxCost.toLong())
        .toInt()
}

/**
 * Filter cost scaled for COUNT by [CostWeights.countMultiplier], clamped the same way.
 */
fun countCost(filters: List<Filter>, defaultLimit: Int, weights: CostWeights = CostWeights()): Int =
    (filterCost(filters, defaultLimit, weights).toLong() * weights.countMultiplier)
        .coerceIn(weights.minCost.toLong(), weights.maxCost.toLong())
        .toInt()

private fun singleFilterCost(f: Filter, defaultLimit: Int, w: CostWeights): Long {
    val hasIds = !f.ids.isNullOrEmpty()
    val authorsScoped = !f.authors.isNullOrEmpty()
    val hasKinds = !f.kinds.isNullOrEmpty()
    // A tags map whose every value list is empty counts as untagged and earns no divisor.
    val hasTags = f.tags?.any { it.value.isNotEmpty() } == true

    // Base coefficient — a bounded dimension divides cost down.
    var base = w.base.toLong()
    // Divisors compound, so each bounded dimension further shrinks the coefficient; with several
    // applied, integer division can reach zero before the floor below.
    if (hasIds) base /= w.idsDivisor
    if (authorsScoped) base /= w.authorsDivisor
    if (hasKinds) base /= w.kindsDivisor
    if (hasTags) base /= w.tagDivisor
    // Keep the coefficient at least 1 so integer division never makes a filter free.
    var coeff = base.coerceAtLeast(1L)
    // No time bound, no authors and no ids: an unscoped scan.
    if (!f.hasTimeBound && !authorsScoped && !hasIds) coeff *= w.unboundedMultiplier

    // A requested limit above the default scales the cost up proportionally.
    val limit = f.limit
    // Scaling only happens above defaultLimit, so a smaller limit never discounts the cost.
    // Multiplying before dividing keeps precision: coeff 4, limit 250, defaultLimit 100 gives 4 *
    // 250 / 100 = 10.
    var cost = if (limit != null && limit > defaultLimit) coeff * limit / defaultLimit else coeff
    // Flat per-filter overhead.
    cost += w.perFilterSurcharge

    // Free-text search is weighted separately.
    if (!f.search.isNullOrBlank()) cost *= w.searchMultiplier
    // Unclamped here; the caller clamps the summed total, so an empty filter list costs minCost.
    return cost
}
