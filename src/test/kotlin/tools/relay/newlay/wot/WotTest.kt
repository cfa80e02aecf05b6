/*
 * Tests web-of-trust scoring and the components that read the scores, using a real Store in a
 * temporary directory. follow() stores kind-3 contact lists whose p tags are the edges of the
 * graph. GrapeRank.computeAndStore then scores every reachable key from observer o into
 * WotDatabases. WotSpamOracle, WotWriteGate and WotTierApplier read only those stored scores, so
 * each test recomputes after changing follows and before asserting. The store's clock reads the
 * mutable now, which is also what WotService's due times are measured against.
 */
package tools.relay.newlay.wot

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.codec.EventBuilder
import tools.relay.newlay.core.log.logSink
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import java.nio.file.Files

class WotTest {
    private val dir = Files.createTempDirectory("wot-test").toFile()
    private var now = 1_000L
    private lateinit var store: Store
    private lateinit var dbs: WotDatabases
    private val o = key(1)
    private val a = key(2)
    private val b = key(3)
    private val c = key(4)

    /**
     * Filling all 32 bytes with n gives each small n its own distinct key.
     */
    private fun key(n: Int) = PubKey(ByteArray(32) { n.toByte() })
    private fun follow(by: PubKey, at: Long, vararg whom: PubKey) = runBlocking {
        // Kind 3 with one p tag per followed key; the signer lambda returns a fixed 64-byte
        // signature, and the test requires the store to report Stored.
        val e = EventBuilder.build(by, at, 3, whom.map { listOf("p", it.hex) }, "") { ByteArray(64) }
        assertEquals(WriteResult.Stored, store.storeEvent(e))
    }
    private fun recompute() = runBlocking { GrapeRank.computeAndStore(store, dbs, o, now) }

    @Before
    fun open() {
        // Discards all log output during tests.
        logSink = { _, _, _, _ -> }
        // Bound lazily after the store opens, as RelayNode does.
        var bound: WotDatabases? = null
        // The maintainers lambda dereferences bound!! only when invoked, so it must not run before
        // the next line assigns bound; sweepIntervalMillis = 0 is passed in place of a periodic
        // sweep interval.
        store = Store.open(dir.path, 1L shl 26, sweepIntervalMillis = 0, clock = { now }, maintainers = { wotMaintainers { bound!! } })
        dbs = WotDatabases(store.env).also { bound = it }
        // O follows A; A follows B (and itself: a self-follow is skipped, else it would lift A).
        follow(o, 100, a)
        follow(a, 100, b, a)
    }

    @After
    fun close() {
        store.close()
        dir.deleteRecursively()
    }

    @Test
    fun ranksOracleAndWriteGate() {
        // Subscribing before B's follow is stored makes that write appear in the first
        // notification batch.
        val sub = store.notifications.subscribe("wot")
        follow(b, 100, c)
        val due = ArrayList<PubKey>()
        // Observer o's batch is acted on only once 60 s have passed since now: tick(now + 59)
        // returns nothing, and tick(now + 60) returns o.
        val service = WotService(listOf(o), { now }) { due += it }
        service.onBatch(sub.batches.tryReceive().getOrNull()!!)
        assertTrue(service.tick(now + 59).isEmpty())
        assertEquals(listOf(o), service.tick(now + 60))

        val r = recompute()
        assertEquals(1.0, r.influence(o), 0.0)
        assertEquals(0.2552, r.influence(a), 1e-4)
        assertEquals(0.0045, r.influence(b), 1e-4)
        assertTrue(r.influence(b) > r.influence(c))
        // At threshold 0.02 only O (1.0) and A (about 0.255) count; B at about 0.0045 does not.
        assertEquals(2, GrapeRank.summary(store.env, dbs, o, 0.02).trustedUsers)

        val settings = { WotSpamSettings(o, 0.02) }
        val oracle = WotSpamOracle(store.env, dbs, settings)
        // B has a score below the threshold and counts as spam, while key 9 has no score and does
        // not; the write gate, by contrast, admits only keys scored above the threshold.
        assertTrue(oracle.isSpam(b.bytes))
        assertFalse(oracle.isSpam(a.bytes))
        assertFalse(oracle.isSpam(key(9).bytes))
        val gate = WotWriteGate(store.env, dbs, settings)
        assertTrue(gate.inWebOfTrust(a))
        assertFalse(gate.inWebOfTrust(b))
        assertFalse(gate.inWebOfTrust(key(9)))

        // O replaces its contact list: the edge goes, and the recompute drops A's stale row.
        follow(o, 200)
        recompute()
        assertNull(GrapeRank.loadScore(store.env, dbs, o, a))
        assertFalse(gate.inWebOfTrust(a))
    }

    @Test
    fun tierRuleAssignsAndUnassigns() = runBlocking {
        val mutator = RecordingAclMutator()
        val applier = WotTierApplier(store, dbs, listOf(WotTierRule(o, 0.2, "trusted")), mutator)
        recompute()
        applier.applyForObserver(o)
        // Applying twice produces one assign per key, so unchanged tiers are not reassigned.
        applier.applyForObserver(o)
        // The observer scores 1.0 and qualifies too.
        assertEquals(listOf(o, a).map { RecordingAclMutator.Assign(it, "trusted") }, mutator.assigns)
        // O now follows only B, so A loses its score and is unassigned while B gains "trusted".
        follow(o, 200, b)
        recompute()
        applier.applyForObserver(o)
        assertEquals(listOf(RecordingAclMutator.Unassign(a)), mutator.unassigns)
        assertEquals(RecordingAclMutator.Assign(b, "trusted"), mutator.assigns.last())
    }

    @Test
    fun droppingBelowOneRuleKeepsTheTierOfAnotherRule() = runBlocking {
        val mutator = RecordingAclMutator()
        val rules = listOf(WotTierRule(o, 0.2, "trusted"), WotTierRule(o, 0.001, "known"))
        val applier = WotTierApplier(store, dbs, rules, mutator)
        recompute()
        applier.applyForObserver(o)
        // O now reaches A only through B, so A falls below "trusted" but stays above "known".
        follow(o, 200, b)
        follow(b, 200, a)
        recompute()
        applier.applyForObserver(o)
        assertEquals(listOf(RecordingAclMutator.Unassign(a)), mutator.unassigns)
        assertEquals(RecordingAclMutator.Assign(a, "known"), mutator.assigns.last())
    }
}
