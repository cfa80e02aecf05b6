/*
 * Groups named integer weights, divisors and multipliers for a cost calculation, with a default
 * for each field and bounds of 1 to 10,000.
 */
package tools.relay.newlay.policy

import kotlinx.serialization.Serializable

/**
 * When decoding with kotlinx.serialization, any field missing from the input takes the default
 * shown here.
 */
@Serializable
data class CostWeights(
    val base: Int = 100,
    val idsDivisor: Int = 20,
    val authorsDivisor: Int = 10,
    val kindsDivisor: Int = 4,
    val tagDivisor: Int = 2,
    val unboundedMultiplier: Int = 2,
    val perFilterSurcharge: Int = 10,
    val searchMultiplier: Int = 4,
    val countMultiplier: Int = 2,
    val minCost: Int = 1,
    val maxCost: Int = 10_000,
)
