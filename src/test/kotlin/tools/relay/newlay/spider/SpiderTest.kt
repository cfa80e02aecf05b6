/*
 * Tests the spider: planning which relays to read followed authors from, demoting relays after
 * failures, and per-stream watermarks. Each test opens a fresh Store in a temp directory with
 * SpiderDatabases on its environment, and closes and deletes it afterwards. plan feeds buildPlan
 * one fixed discovery: a on r1, b on r1 and r2, c on r3 and r2, with seed and r1 as fallback
 * notification relays.
 */
package tools.relay.newlay.spider

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.logSink
import tools.relay.newlay.store.Store

class SpiderTest {
    private val dir = Files.createTempDirectory("spider-test").toFile()
    private lateinit var store: Store
    private lateinit var dbs: SpiderDatabases

    /**
     * Keys made of one repeated byte, giving distinct keys without real key material.
     */
    private fun key(b: Int) = PubKey(ByteArray(32) { b.toByte() })
    private val owner = key(9)
    private val a = key(1)
    private val b = key(2)
    private val c = key(3)

    @Before
    fun open() {
        // Log output is dropped to keep test output quiet.
        logSink = { _, _, _, _ -> }
        store = Store.open(dir.path, 1L shl 26, sweepIntervalMillis = 0)
        dbs = SpiderDatabases(store.env)
    }

    @After
    fun close() {
        store.close()
        dir.deleteRecursively()
    }

    private fun plan(set: SpiderSet, demoted: Set<String> = emptySet()) = buildPlan(
        set,
        DiscoveryResult(listOf(a, b, c), mapOf(a to listOf("wss://r1"), b to listOf("wss://r1", "wss://r2"), c to listOf("wss://r3", "wss://r2")), emptyList(), emptyList()),
        fallbackNotifyRelays = listOf("wss://seed", "wss://r1"),
        demotedRelays = demoted,
    )

    /**
     * Streams without authors (notification streams) are left out, and each relay's chunks are
     * merged into one author set.
     */
    private fun authorsByRelay(p: SpiderPlan) =
        p.streams.filter { it.authors != null }.groupBy({ it.relayUrl }, { it.authors!! }).mapValues { it.value.flatten().toSet() }

    @Test
    fun planCoversFollowsWithFewestRelaysAndReplicas() {
        // With one replica, r1 covers two authors and is taken first; c's relays r2 and r3 then
        // tie at one author, and the smaller URL wins.
        val one = plan(SpiderSet(owner, replicas = 1))
        // r1 holds a and b; c's relays tie at one author each and the smaller URL wins.
        assertEquals(mapOf("wss://r1" to setOf(a, b), "wss://r2" to setOf(c)), authorsByRelay(one))
        assertEquals(emptySet<PubKey>(), one.uncovered)
        // No owner read relays: notification streams go to the fallback relays.
        assertEquals(listOf("wss://seed", "wss://r1"), one.streams.filter { it.notifyOwnerHex == owner.hex }.map { it.relayUrl })

        // Two replicas with one author per filter: a has only r1; b goes to r1 and r2; c goes to
        // r2 and r3, giving 2 + 2 + 1 = 5 streams.
        val two = plan(SpiderSet(owner, replicas = 2, notificationStream = false, maxAuthorsPerFilter = 1))
        assertEquals(mapOf("wss://r1" to setOf(a, b), "wss://r2" to setOf(b, c), "wss://r3" to setOf(c)), authorsByRelay(two))
        assertEquals(5, two.streams.size) // one author per REQ

        // With a single relay allowed, r1 takes a and b, leaving c uncovered.
        val capped = plan(SpiderSet(owner, replicas = 1, maxRelays = 1))
        assertEquals(setOf(c), capped.uncovered)
    }

    @Test
    fun demotionAfterConsecutiveFailuresMovesAuthorsOff() = runBlocking {
        val demoted = mutableListOf<String>()
        val health = LmdbPeerHealth(store, dbs)
        val watch = HealthWatch(health, threshold = 3) { demoted += it }
        // Two failures followed by a success reset the streak; of the next four failures the third
        // reaches the threshold and the fourth does not fire again.
        repeat(2) { watch.connectFailed("wss://r1", 0, "refused") }
        watch.connectSucceeded("wss://r1", 0) // a live connect resets the streak
        repeat(4) { watch.connectFailed("wss://r1", 0, "refused") }
        assertEquals(listOf("wss://r1"), demoted) // fires once per streak
        // An auth refusal demotes r2 at once, without a streak.
        watch.authRejected("wss://r2", 0, "auth-required: no")
        assertEquals(listOf("wss://r1", "wss://r2"), demoted)

        assertEquals(1, health.flush()) // r1 only: the auth refusal is not counted by the store sink
        val reopened = LmdbPeerHealth(store, dbs).apply { rttSampled("wss://r1", 10) }
        // The reopened view reads 6 = 2 + 4 persisted failures, so the success that reset the
        // streak does not reset the stored count.
        assertEquals(6L, reopened.snapshot("wss://r1")!!.connectFailures)

        // With r1 and r2 demoted, only r3 is left: c is covered, a and b are not.
        val p = plan(SpiderSet(owner, replicas = 1, notificationStream = false), demoted.toSet())
        assertEquals(mapOf("wss://r3" to setOf(c)), authorsByRelay(p))
        assertEquals(setOf(a, b), p.uncovered)
    }

    @Test
    fun watermarkOnlyMovesForwardPerRelayAndStream() = runBlocking {
        val spec = StreamSpec.authorChunk("wss://r1", listOf(b, a), listOf(1))
        // The stream id does not depend on the order authors are given in.
        assertEquals(spec.streamId, StreamSpec.authorChunk("wss://r1", listOf(a, b), listOf(1)).streamId)
        assertEquals(null, SpiderWatermarks.read(store, dbs, spec.relayUrl, spec.streamId))
        // The middle write is lower than the first; after all three the read returns 1,200.
        for (t in listOf(1_000L, 900L, 1_200L)) store.execute { SpiderWatermarks.write(it, dbs, spec.relayUrl, spec.streamId, t) }
        assertEquals(1_200L, SpiderWatermarks.read(store, dbs, spec.relayUrl, spec.streamId))
        // Watermarks are keyed by relay, so the same stream id on r2 has none.
        assertNull(SpiderWatermarks.read(store, dbs, "wss://r2", spec.streamId))
    }
}
