/*
 * Checks TransferJournal's bookkeeping of transfer ids. begin records an entry with an expiry and
 * refuses an id already present, finish stores a result, and ack marks entries as reported. encode
 * and decode carry all of this through text. Pruning is checked through a later begin call whose
 * now is further on.
 */
package com.alrelia.tv.core.netdisk

import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class TransferJournalTest {
    @Test
    fun encodeDecodeKeepsResultsAndReportedMarks() {
        val journal = TransferJournal()
        journal.begin("t1", expiresAt = 1000, now = 0)
        journal.begin("t2", expiresAt = 1000, now = 0)
        journal.finish("t1", TransferResult("SUBMITTED", "ok"))
        journal.ack(listOf("t1"))

        val back = TransferJournal.decode(journal.encode())
        assertEquals(TransferResult("SUBMITTED", "ok"), back.result("t1"))
        // lookup returns only ids the journal holds, so the unknown t3 drops out; an entry that
        // was never finished reads back with state UNKNOWN.
        assertEquals(listOf("t2"), back.lookup(listOf("t2", "t3")).map { it.id })
        assertEquals("UNKNOWN", back.result("t2")!!.state)
        // the reported mark survived: t1 is pruned once stale, t2 (unreported) is kept
        back.begin("t4", expiresAt = 0, now = 1000 + 86400)
        assertNull(back.result("t1"))
        assertEquals("UNKNOWN", back.result("t2")!!.state)
        // a decoded entry still blocks a second submission
        assertThrows(NetdiskException::class.java) { back.begin("t2", 1000, 0) }
    }

    @Test
    fun decodeIgnoresUnknownKeysAndRejectsMalformedText() {
        // The extra key inside the entry is ignored, while an entry with no expires_at and an
        // empty result object makes decode throw rather than skip it.
        val raw = """{"t1":{"expires_at":5,"result":{"state":"FAILED","message":"m"},"extra":1}}"""
        assertEquals(TransferResult("FAILED", "m"), TransferJournal.decode(raw).result("t1"))
        assertThrows(SerializationException::class.java) { TransferJournal.decode("""{"t1":{"result":{}}}""") }
    }

    @Test
    fun beginRefusesOnceTheJournalIsFullUnlessReportedDayOldEntriesMakeRoom() {
        val journal = TransferJournal()
        // 4096 open entries fill the journal, so the next begin throws.
        repeat(4096) { journal.begin("t$it", expiresAt = 10, now = 0) }
        assertThrows(NetdiskException::class.java) { journal.begin("more", 10, 0) }
        journal.ack(listOf("t0"))
        // t0 expired at 10 and is reported; at now 86_409 it is one second short of a day past its
        // expiry, so there is no room yet, while at 86_410 it is a full day past and gives up its
        // place.
        assertThrows(NetdiskException::class.java) { journal.begin("more", 10, now = 86_409) }
        journal.begin("more", 10, now = 86_410)
    }
}
