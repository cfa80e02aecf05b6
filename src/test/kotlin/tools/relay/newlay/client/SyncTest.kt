/*
 * Pulls a relay's events into a local store with sync over negentropy. Five notes are published to
 * a TestRelay whose anonymous tier may sync, and one of them is stored locally first. A Down sync
 * should then fetch only the other four without using the fallback.
 */
package tools.relay.newlay.client

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.relay.newlay.core.Filter
import tools.relay.newlay.server.TestRelay
import tools.relay.newlay.server.TestRelay.Companion.key
import tools.relay.newlay.server.TestRelay.Companion.signed
import tools.relay.newlay.store.PlannedEventQuery
import tools.relay.newlay.store.Store

// Robolectric: ktor's logger loads android.os.Build when the Android classes are on the classpath.
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Test
    fun syncPullsTheRelaysEventsOverNegentropy() = runBlocking {
        // can_sync on the default tier lets the unauthenticated peer sync.
        TestRelay("default_tier = \"anon\"\n[tier.anon]\nrank = 0\ncan_sync = true").use { relay ->
            val author = key(7)
            // created_at values are one second apart, from now-99 to now-95, so their order is
            // fixed.
            val events = (1..5).map { signed(author, content = "note $it", createdAt = System.currentTimeMillis() / 1000 - 100 + it) }
            val ws = relay.connect()
            for (e in events) assertEquals("true", ws.publish(e)[2].toString())
            ws.close()

            val dir = Files.createTempDirectory("newlay-sync").toFile()
            // 1L shl 26 is a 64 MiB map size.
            val store = Store.open(dir.path, 1L shl 26)
            val query = PlannedEventQuery(store)
            // One event is already local: only the other four travel.
            store.storeEvent(events[0])
            val peer = RelayPeer(relay.url)
            try {
                // Filter on kind 1 and direction Down: only the relay's events flow into the local
                // store.
                val report = sync(peer, Filter(kinds = listOf(1)), SyncDirection.Down, StoreSyncLocal(store, query))
                assertFalse(report.fallbackUsed)
                assertEquals(4, report.received)
                // The query returns newest first, so all five stored events come back as the
                // reversed list.
                assertEquals(events.reversed(), query.query(listOf(Filter(authors = listOf(author.pubkey))), 100, 5000))
            } finally {
                peer.close()
                store.close()
                dir.deleteRecursively()
            }
        }
    }
}
