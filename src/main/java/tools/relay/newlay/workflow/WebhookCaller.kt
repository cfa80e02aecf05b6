package tools.relay.newlay.workflow

/**
 * Injectable HTTP transport for the webhook action.
 */
interface WebhookCaller {
    /**
     * Status and body are passed back as received; status interpretation belongs to the caller.
     */
    class Response(val status: Int, val body: String)

    suspend fun call(url: String, method: String, headers: Map<String, String>, body: String?): Response
}
