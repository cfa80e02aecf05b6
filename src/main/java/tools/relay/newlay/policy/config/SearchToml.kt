/*
 * Serializable form of indexed kinds, left null when the field is absent.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

@Serializable
data class SearchToml(val indexed_kinds: Set<Int>? = null)
