package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.hexToBytesStrict

/**
 * cordn's shared tip-address event shape.
 */
object CordnTip {
    /** The shared tip-address kind. */
    const val KIND = 30078

    /** Required length, in hex characters, of the `d` tag value. */
    private const val D_TAG_HEX_LENGTH = 32

    /**
     * True iff [event] has kind [KIND], exactly one tag which is a `d` tag
     * holding [D_TAG_HEX_LENGTH] valid hex characters, and a NIP-44 payload
     * as content.
     */
    fun matches(event: Event): Boolean =
        event.kind == KIND &&
            event.tags.size == 1 &&
            event.tags[0].let { it.size == 2 && it[0] == "d" &&
                it[1].length == D_TAG_HEX_LENGTH && it[1].hexToBytesStrict() != null } &&
            SealedBlobShape.isNip44Payload(event.content)
}
