/*
 * Checks the LMDB binding end to end. A DupSort database is filled in one write transaction, read
 * back by get and cursor moves, and probed for the error a missing-key delete raises. It is then
 * copied compactly and reopened from the copy.
 */
package lmdb

import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class LmdbBindingTest {
    private fun String.b() = toByteArray()
    private fun ValResult.str() = data.toByteArray().decodeToString()

    private fun openEnv(path: String) = Env().apply {
        maxDatabases = 4u
        mapSize = (1L shl 24).toULong()
        open(path, EnvOption.NoTLS)
    }

    @Test
    fun roundTripThroughDupSortDbCursorsAndCompactCopy() {
        val dir = Files.createTempDirectory("lmdb").toString()
        val copyDir = Files.createTempDirectory("lmdb-copy").toString()
        val env = openEnv(dir)
        val txn = env.beginTxn()
        val dbi = txn.dbiOpen("t", DbiOption.Create, DbiOption.DupSort)
        // With DupSort the three values under "k" are kept sorted, so "a" comes first whatever the
        // insert order.
        for (dup in listOf("e", "a", "c")) txn.put(dbi, "k".b(), dup.b())
        txn.put(dbi, "m".b(), "1".b())
        txn.put(dbi, "z".b(), ByteArray(0))
        txn.commit()
        txn.close()

        env.beginTxn(TxnOption.ReadOnly).use { r ->
            assertEquals("a", r.get(dbi, "k".b()).str())
            assertEquals(0, r.get(dbi, "z".b()).data.toByteArray().size)
            assertEquals(MDB_NOTFOUND, r.get(dbi, "q".b()).resultCode)
            // Five entries: the three duplicates of "k" plus "m" and "z", and the empty value
            // still counts.
            assertEquals(5uL, dbi.stat(r).entries)
            r.openCursor(dbi).use { c ->
                assertEquals(3uL, c.set("k".b()).let { c.countDuplicates() })
                assertEquals("c", c.nextDuplicate().str())
                // getBothRange picks the smallest duplicate of "k" not below "b", which is "c".
                assertEquals("c", c.getBothRange("k".b(), "b".b()).str())
                val seek = c.setRange("l".b())
                assertArrayEquals("m".b(), seek.key.toByteArray())
                assertArrayEquals("z".b(), c.next().key.toByteArray())
                assertEquals(MDB_NOTFOUND, c.next().resultCode)
                // Two steps back from "z" pass "m" and reach the last duplicate of "k", which is
                // "e".
                assertEquals("e", c.previous().let { c.previous() }.str())
            }
        }

        env.beginTxn().use { w ->
            try {
                w.delete(dbi, "q".b())
                fail("delete of a missing key must throw")
            } catch (e: LmdbException) {
                // The failure is recognised only by MDB_NOTFOUND in the message, which is the text
                // isLmdbNotFound searches for.
                assertTrue(e.message!!, e.message!!.contains("MDB_NOTFOUND"))
            }
        }

        env.copyTo(copyDir, compact = true)
        env.close()
        openEnv(copyDir).use { copy ->
            copy.beginTxn(TxnOption.ReadOnly).use { r ->
                assertEquals("1", r.get(r.dbiOpen("t"), "m".b()).str())
            }
        }
    }
}
