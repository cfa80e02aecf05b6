/*
 * Checks that an event signed by RelayIdentity survives serialize-then-parse through EventCodec
 * and verifies with Schnorr. It also checks where tampering is caught: edited content fails the id
 * check inside parse, while a swapped signature still parses Ok and fails only in Schnorr.verify.
 */
package tools.relay.newlay.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.toHex
import tools.relay.newlay.core.codec.ParseResult

class SignedEventTest {
    /**
     * A fixed secret from a repeated byte gives the same pubkey on every run; the !! fails
     * construction if fromHex returns null.
     */
    private val identity = RelayIdentity.fromHex("11".repeat(32))!!

    @Test
    fun signedEventRoundTripsAndVerifies() {
        // The quotes and newline in the content exercise JSON escaping; the id must still match
        // after the escaped text is read back.
        val ev = identity.signEvent(1_700_000_000, 1, listOf(listOf("t", "nostr")), "hello \"relay\"\n")
        val json = EventCodec.serializeForClient(ev)
        val parsed = (EventCodec.parse(json) as ParseResult.Ok).event
        assertEquals(ev.id, parsed.id)
        assertEquals(identity.pubkey, parsed.pubkey)
        assertEquals("nostr", parsed.firstTagValue("t"))
        assertTrue(Schnorr.verify(parsed))
    }

    @Test
    fun tamperedEventIsRefused() {
        val ev = identity.signEvent(1_700_000_000, 1, emptyList(), "original")
        val json = EventCodec.serializeForClient(ev)
        // Changed content no longer hashes to the declared id.
        assertTrue(EventCodec.parse(json.replace("original", "changed")) is ParseResult.IdMismatch)
        // A signature from another key over the same id does not verify.
        val other = RelayIdentity.fromHex("22".repeat(32))!!
        // Only the sig hex changes, so the id still matches the content and parse returns Ok.
        val forged = json.replace(ev.sig.toHex(), other.sign(ev.id.bytes).toHex())
        val parsed = (EventCodec.parse(forged) as ParseResult.Ok).event
        assertFalse(Schnorr.verify(parsed))
        assertEquals(null, RelayIdentity.fromHex("00".repeat(32)))
    }
}
