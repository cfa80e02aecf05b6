package tools.relay.newlay.server

/** Outcome of resolving the visibility for a bridge request. [Allowed] carries the visibility to
 *  apply; [Refused] carries the refusal message. */
internal sealed class BridgeVisibility {
    /**
     * Request may proceed; reads use this visibility.
     */
    class Allowed(val visibility: EventVisibility) : BridgeVisibility()
    /**
     * Request is rejected; the message goes back to the client.
     */
    class Refused(val message: String) : BridgeVisibility()
}
