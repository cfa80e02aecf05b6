/*
 * Pairs an event hex id with an accepted flag and message; toString prints all three.
 */
package tools.relay.newlay.client

public class OkResult(
    public val eventIdHex: String,
    public val accepted: Boolean,
    public val message: String,
) {
    override fun toString(): String = "OkResult($eventIdHex accepted=$accepted '$message')"
}
