/*
 * Tests Store writes and PlannedEventQuery reads against a temp database, with a clock read from
 * the mutable now, so a test moves time by assigning it. Covers newest-first querying with tag,
 * time and count filters, replaceable and addressable supersession, deletion rules with kind 1059
 * protected, expiry and sweeping, and full-text search.
 */
package tools.relay.newlay.store

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.codec.EventBuilder
import tools.relay.newlay.core.log.logSink
import java.nio.file.Files

class StoreTest {
    private val dir = Files.createTempDirectory("store-test").toFile()
    private var now = 1_000L
    private lateinit var store: Store
    private lateinit var query: PlannedEventQuery

    private fun key(b: Int) = PubKey(ByteArray(32) { b.toByte() })
    /**
     * The signer lambda returns a fixed 64-byte array, so events are built without any real key.
     */
    private fun ev(kind: Int, at: Long, tags: List<List<String>> = emptyList(), content: String = "", author: Int = 1): Event =
        EventBuilder.build(key(author), at, kind, tags, content) { ByteArray(64) }
    private fun put(e: Event) = runBlocking { store.storeEvent(e) }
    private fun q(f: Filter) = query.query(listOf(f), 500, 5000)

    @Before
    fun open() {
        logSink = { _, _, _, _ -> }
        // deletionProtected marks kind 1059, which the deletion test expects to survive a kind 5
        // from its author.
        store = Store.open(dir.path, 1L shl 26, sweepIntervalMillis = 0, clock = { now }, deletionProtected = { it == 1059 })
        query = PlannedEventQuery(store, nowSeconds = { now })
    }

    @After
    fun close() {
        store.close()
        dir.deleteRecursively()
    }

    @Test
    fun storesAndQueriesNewestFirst() {
        // Subscribing before any write means the first batch holds a.
        val sub = store.notifications.subscribe("t")
        val a = ev(1, 100, listOf(listOf("t", "x")))
        val b = ev(1, 200)
        val c = ev(1, 300, listOf(listOf("t", "x")))
        val other = ev(7, 250, listOf(listOf("p", key(9).hex)), author = 2)
        for (e in listOf(a, b, c, other)) assertEquals(WriteResult.Stored, put(e))
        assertEquals(WriteResult.Duplicate, put(b))
        // Four stores give commitSeq 4; the duplicate put of b did not advance it.
        assertEquals(4L, store.commitSeq)
        assertEquals(a, sub.batches.tryReceive().getOrNull()!!.events.single().event)

        assertEquals(listOf(b), q(Filter(ids = listOf(b.id))))
        // Newest first with limit 2: c at 300, then b at 200.
        assertEquals(listOf(c, b), q(Filter(authors = listOf(key(1)), limit = 2)))
        assertEquals(listOf(other), q(Filter(kinds = listOf(7))))
        assertEquals(listOf(c, a), q(Filter(tags = mapOf('t' to listOf("x")))))
        // since 150 to until 260 keeps other at 250 and b at 200, newest first, across authors.
        assertEquals(listOf(other, b), q(Filter(since = 150, until = 260)))
        assertEquals(3L, query.count(listOf(Filter(authors = listOf(key(1))))))
        // The HLL variant also returns an hllHex alongside the count.
        val hll = query.countWithHll(listOf(Filter(tags = mapOf('p' to listOf(key(9).hex)))))
        assertEquals(1L, hll.count)
        assertNotNull(hll.hllHex)
        // ids narrow a tag count too: b carries no p tag.
        assertEquals(0L, query.countWithHll(listOf(Filter(ids = listOf(b.id), tags = mapOf('p' to listOf(key(9).hex))))).count)
    }

    @Test
    fun replaceableAndAddressableKeepNewest() {
        val p1 = ev(0, 100)
        val p2 = ev(0, 200)
        assertEquals(WriteResult.Stored, put(p1))
        assertEquals(WriteResult.Stored, put(p2))
        // A kind 0 at 150 is older than the stored one at 200 and is reported as Superseded.
        assertEquals(WriteResult.Superseded, put(ev(0, 150)))
        assertEquals(listOf(p2), q(Filter(kinds = listOf(0))))
        val d1 = ev(30023, 100, listOf(listOf("d", "x")))
        val d2 = ev(30023, 200, listOf(listOf("d", "x")))
        val y = ev(30023, 50, listOf(listOf("d", "y")))
        for (e in listOf(d2, y)) assertEquals(WriteResult.Stored, put(e))
        // d1 is older than d2 under the same d tag; y has its own d tag and is kept.
        assertEquals(WriteResult.Superseded, put(d1))
        assertEquals(listOf(d2, y), q(Filter(kinds = listOf(30023))))
    }

    @Test
    fun deletionRemovesOnlyOwnUnprotectedEvents() {
        val own = ev(1, 100)
        val foreign = ev(1, 100, author = 2)
        val wrap = ev(1059, 100)
        val addr = ev(30023, 100, listOf(listOf("d", "x")))
        for (e in listOf(own, foreign, wrap, addr)) put(e)
        // One kind 5 from author 1 names its own event, another author's event and a kind 1059
        // event by "e", and the addressable event by "a"; only the first and last are removed.
        val del = ev(5, 200, listOf(own, foreign, wrap).map { listOf("e", it.id.hex) } + listOf(listOf("a", "30023:${key(1).hex}:x")))
        assertEquals(WriteResult.Stored, put(del))
        assertNull(query.getById(own.id))
        assertNull(query.getById(addr.id))
        assertNotNull(query.getById(foreign.id))
        assertNotNull(query.getById(wrap.id))
        // Re-sending a deleted event, or a newer one at the deleted address still older than the
        // deletion at 200, returns Deleted.
        assertEquals(WriteResult.Deleted, put(own))
        assertEquals(WriteResult.Deleted, put(ev(30023, 150, listOf(listOf("d", "x")))))
    }

    @Test
    fun expiredEventsAreRefusedHiddenAndSwept() {
        // Expiration 999 is before now (1,000), so the write is refused.
        assertEquals(WriteResult.Expired, put(ev(1, 100, listOf(listOf("expiration", "999")))))
        val e = ev(1, 100, listOf(listOf("expiration", "1100")))
        assertEquals(WriteResult.Stored, put(e))
        // Moving the clock past 1,100 hides the event from getById before any sweep; the sweep
        // then removes one row from the raw events database.
        now = 1_200
        assertNull(query.getById(e.id))
        assertEquals(1, runBlocking { store.sweepExpired() })
        assertNull(store.read { it.get(store.dbs.events, e.id.bytes) })
    }

    @Test
    fun searchFindsIndexedKindsOnly() {
        val note = ev(1, 100, content = "hello brave world")
        put(note)
        // Kind 7 is not search-indexed, so only the kind 1 note matches.
        put(ev(7, 100, content = "hello brave world"))
        assertEquals(listOf(note), q(Filter(search = "brave")))
        assertEquals(listOf(note), q(Filter(search = "bra", searchPrefix = true)))
        assertTrue(q(Filter(search = "nothing")).isEmpty())
    }
}
