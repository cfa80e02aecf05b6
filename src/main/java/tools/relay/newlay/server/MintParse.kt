/*
 * Result of parsing a mint request: the parsed request or an error message.
 */
package tools.relay.newlay.server

internal sealed class MintParse {
    class Ok(val request: MintRequest) : MintParse()
    class Invalid(val message: String) : MintParse()
}
