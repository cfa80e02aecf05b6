/*
 * Unit checks for three policy pieces: ProfileFold.fold scales a tier's rates by a behaviour
 * multiplier clamped to an envelope, TokenBucket charges, refills, refunds and retunes on a
 * nanosecond clock, and Nip42.validate matches an AUTH event's relay tag against the configured
 * urls after canonicalisation.
 */
package tools.relay.newlay.policy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tools.relay.newlay.crypto.RelayIdentity

class PolicyRulesTest {
    @Test
    fun foldScalesRatesInsideTheEnvelopeAndBumpsPow() {
        val gold = Tier("gold", 10, LimitProfile(publishingRateLimit = 100))
        // A multiplier of 0.25 gives 100 × 0.25 = 25, and being below 1 raises minPowDifficulty
        // from 0 to one step of 8.
        val low = ProfileFold.fold(Defaults.profile, gold, null, 0.25, powBumpStep = 8)
        assertEquals(25, low.publishingRateLimit)
        assertEquals(8, low.minPowDifficulty)
        assertEquals("gold", low.tierName)
        // Above the envelope (max 1.5) the multiplier is clamped and no PoW bump applies.
        val high = ProfileFold.fold(Defaults.profile, gold, null, 5.0, powBumpStep = 8)
        assertEquals(1.5, high.appliedMultiplier, 0.0)
        assertEquals(150, high.publishingRateLimit)
        assertEquals(0, high.minPowDifficulty)
    }

    @Test
    fun tokenBucketChargesRefillsAndRetunes() {
        val token = 1000L
        // Starts full at its burst of 2: two charges at time 0 pass, and a third at 1 ns fails.
        val b = TokenBucket(2, 2)
        assertTrue(b.tryCharge(token, 0) && b.tryCharge(token, 0))
        assertFalse(b.tryCharge(token, 1))
        // 2 tokens/min: 30 s brings one token back.
        assertTrue(b.tryCharge(token, 30_000_000_000L))
        assertFalse(b.tryCharge(token, 30_000_000_000L))
        // A refund returns the token, so a charge at the same instant passes again.
        b.refund(token)
        assertTrue(b.tryCharge(token, 30_000_000_000L))
        // A lower burst caps what a long idle spell can refill.
        b.retune(60, 1, 30_000_000_000L)
        // 570 s idle at 60 per minute would add far more than one token, but the new burst of 1
        // caps it, so only one charge passes.
        assertTrue(b.tryCharge(token, 600_000_000_000L))
        assertFalse(b.tryCharge(token, 600_000_000_000L))
    }

    @Test
    fun nip42AuthMatchesTheRelayUrlCanonically() {
        val id = RelayIdentity.fromHex("11".repeat(32))!!
        val now = 1_700_000_000_000L
        // Created at now in seconds, carrying both the challenge and relay tags.
        fun auth(relay: String) = id.signEvent(now / 1000, Nip42.AUTH_KIND, listOf(listOf("challenge", "abc"), listOf("relay", relay)), "")
        val urls = listOf("ws://127.0.0.1:7777/")
        // An upper-case scheme and a missing trailing slash still match; dropping the port does
        // not.
        assertEquals(Nip42.Result.Valid(id.pubkey), Nip42.validate(auth("WS://127.0.0.1:7777"), "abc", urls, now))
        assertEquals(Nip42.Result.Invalid("relay tag does not match this relay's url"), Nip42.validate(auth("ws://127.0.0.1"), "abc", urls, now))
        assertEquals(Nip42.Result.Invalid("challenge does not match the one this relay sent"), Nip42.validate(auth("ws://127.0.0.1:7777"), "xyz", urls, now))
    }
}
