package tools.relay.newlay.server

import kotlinx.serialization.json.JsonElement

/**
 * A source of the spider status summary. Return a JSON value; an implementation returns `null` when
 * there's nothing to report yet.
 */
fun interface StatusContributor {
    /**
     * Being a fun interface, a lambda can implement this; such lambdas supply only the summary,
     * never detail.
     */
    suspend fun spiderStatus(): JsonElement?

    /**
     * The per-owner detail returned alongside the summary. Optional: defaults to none.
     */
    suspend fun spiderStatusDetail(): JsonElement? = null
}
