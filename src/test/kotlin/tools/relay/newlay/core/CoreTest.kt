package tools.relay.newlay.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tools.relay.newlay.core.codec.FilterCodec
import tools.relay.newlay.core.codec.FilterParseResult
import tools.relay.newlay.core.hll.Hll
import tools.relay.newlay.core.negentropy.ArrayStorage
import tools.relay.newlay.core.negentropy.Negentropy
import tools.relay.newlay.core.negentropy.ReconcileResult
import tools.relay.newlay.core.search.Tokenizer
import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random

/**
 * Unit checks of core pieces without a relay: filter parsing and matching, negentropy
 * reconciliation between two in-memory sets, the HyperLogLog register estimate, the npub Bech32
 * round trip, and the search tokenizer.
 */
class CoreTest {
    /**
     * A pubkey of 32 bytes, each equal to b.
     */
    private fun key(b: Int) = PubKey(ByteArray(32) { b.toByte() })

    /**
     * The id hashes kind, time, tags and author, so events built from different inputs get
     * different ids.
     */
    private fun event(kind: Int, createdAt: Long, tags: List<List<String>>, author: Int = 1) = Event(
        id = EventId(sha256("$kind/$createdAt/$tags/$author".encodeToByteArray())),
        pubkey = key(author), createdAt = createdAt, kind = kind, tags = tags,
        content = "", sig = ByteArray(64), rawJson = null,
    )

    private fun filter(json: String) = (FilterCodec.parse(json) as FilterParseResult.Ok).filter

    @Test
    fun filterMatching() {
        val ev = event(1, 100, listOf(listOf("t", "kotlin"), listOf("e", "x"), listOf("title", "a")))
        // since and until are both inclusive at 100, and #t matches when any listed value is
        // present.
        assertTrue(filter("""{"kinds":[1,2],"since":100,"until":100,"#t":["java","kotlin"]}""").matches(ev))
        assertTrue(filter("""{"authors":["${key(1).hex}"],"#title":["a"]}""").matches(ev))
        // Every condition must hold; the #e value y is absent, so there is no match.
        assertFalse(filter("""{"kinds":[1],"#t":["kotlin"],"#e":["y"]}""").matches(ev))
        assertFalse(filter("""{"since":101}""").matches(ev))
        assertFalse(filter("""{"authors":["${key(2).hex}"]}""").matches(ev))
        // An empty ids list gives a filter that is not subscribable.
        assertFalse(filter("""{"ids":[]}""").isSubscribable)
        // A non-integer kind makes the filter malformed.
        assertTrue(FilterCodec.parse("""{"kinds":[1.5]}""") is FilterParseResult.Malformed)
    }

    @Test
    fun negentropyFindsHaveAndNeed() {
        fun id(n: Int) = sha256(byteArrayOf(n.toByte()))
        // Ids id(0..49) are shared, id(50..52) are client-only, and id(60..64) are relay-only, so
        // the three sets do not overlap.
        val shared = (0 until 50).map { (1000uL + it.toULong()) to id(it) }
        val clientOnly = (50 until 53).map { (2000uL + it.toULong()) to id(it) }
        val relayOnly = (60 until 65).map { (500uL + it.toULong()) to id(it) }
        val client = Negentropy(ArrayStorage.of(shared + clientOnly))
        val relay = Negentropy(ArrayStorage.of(shared + relayOnly))
        val have = HashSet<EventId>()
        val need = HashSet<EventId>()
        var msg: ByteArray? = client.initiate()
        var rounds = 0
        // The exchange is capped at 10 rounds in case it never finishes.
        while (msg != null && rounds++ < 10) {
            val reply = (relay.reconcile(msg) as ReconcileResult.Ok).response!!
            val r = client.reconcile(reply) as ReconcileResult.Ok
            have += r.haveIds; need += r.needIds
            msg = r.response
        }
        // have holds the ids only the client holds; need holds those only the relay holds.
        assertEquals(clientOnly.map { EventId(it.second) }.toSet(), have)
        assertEquals(relayOnly.map { EventId(it.second) }.toSet(), need)
        // A lone byte is rejected with Error.
        assertTrue(Negentropy(ArrayStorage.of(shared)).reconcile(byteArrayOf(0x10)) is ReconcileResult.Error)
    }

    @Test
    fun hllEstimateWithinErrorBound() {
        val registers = Hll.emptyRegisters()
        val rnd = Random(7)
        val n = 20_000
        // The register offset is derived from the pubkey hex.
        val offset = Hll.offsetFor(key(9).hex)
        repeat(n) { Hll.add(registers, offset, rnd.nextBytes(32)) }
        val m = Hll.REGISTER_COUNT.toDouble()
        // Registers are read as unsigned values through and 0xFF.
        val sum = registers.sumOf { 2.0.pow(-(it.toInt() and 0xFF)) }
        // The HyperLogLog estimate is alpha_m times m squared over the sum of 2^-register, with
        // alpha_m = 0.7213/(1+1.079/m).
        val estimate = 0.7213 / (1 + 1.079 / m) * m * m / sum
        // Standard error of 256 registers is 1.04/16 = 6.5%; allow three of them.
        assertTrue("estimate $estimate", abs(estimate - n) / n < 0.2)
        // Hex encoding round-trips every register.
        assertEquals(registers.toList(), Hll.decodeHex(Hll.encodeHex(registers))!!.toList())
    }

    @Test
    fun bech32RoundTrip() {
        val hex = key(0xab).hex
        val npub = Bech32.encodeNpub(hex)!!
        assertTrue(npub.startsWith("npub1"))
        assertEquals(hex, Bech32.decodeNpubToHex(npub))
        assertEquals(hex, Bech32.normalizePubkey(npub))
        // Changing the last character breaks the checksum, so decoding returns null.
        assertNull(Bech32.decodeNpubToHex(npub.dropLast(1) + if (npub.last() == 'q') 'p' else 'q'))
    }

    @Test
    fun tokenizerOnMixedLanguage() {
        val tokens = Tokenizer.tokenize("Ｎｏｓｔｒ relay 東京タワー is a X")
        // Full-width letters are folded to lowercase "nostr". The Japanese run is split into
        // overlapping two-character tokens, and the single letters "a" and "X" are dropped.
        assertEquals(setOf("nostr", "relay", "東京", "京タ", "タワ", "ワー", "is"), tokens)
        val q = Tokenizer.tokenizeQuery("kind:note 東京 rel")
        // "kind:note" is parsed as an extension, and "rel" is kept as a trailing term.
        assertEquals("kind", q.extensions.single().key)
        assertEquals(setOf("rel"), q.trailingTerms)
    }
}
