/*
 * Checks that UploadLedger keeps its records and tallies in a JSON file across reloads, and that a
 * file it cannot read is set aside instead of overwritten. Every test writes to a fresh temporary
 * directory and makes records through the record helper, all in event evt. A second ledger on the
 * same file stands in for a restart.
 */
package com.calsarex.camera.net

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadLedgerTest {
    /**
     * A new temporary directory per test instance, so ledgers from different tests never share a
     * file.
     */
    private val file = File(Files.createTempDirectory("ledger").toFile(), "upload_ledger.json")

    /**
     * Every record starts PENDING in event evt with a 10-byte size; only record a is given a
     * content hash.
     */
    private fun record(id: String, hash: String? = null) = PendingRecord(
        id = id, eventId = "evt", filename = "$id.jpg", contentType = "image/jpeg", sizeBytes = 10,
        source = "FTP", state = UploadLedger.PENDING, createdAt = 1L, contentHash = hash,
    )

    @Test
    fun survivesReloadWithItsTallies() = runBlocking {
        val ledger = UploadLedger(file)
        assertEquals(UploadLedger.LoadStatus.LOADED, ledger.load())
        // add returns true for each new id.
        listOf(record("a", "h-a"), record("b"), record("c"), record("d")).forEach { assertTrue(ledger.add(it)) }
        assertTrue(ledger.complete("a", UploadLedger.UPLOADED))
        assertTrue(ledger.complete("b", UploadLedger.SKIPPED))
        assertTrue(ledger.setState("c", UploadLedger.NEEDS_MANUAL, "refused"))

        val again = UploadLedger(file)
        assertEquals(UploadLedger.LoadStatus.LOADED, again.load())
        // Four received: a uploaded, b skipped, c needs manual action and is also counted failed,
        // d still queued. Hence queued 1, uploaded 1, failed 1, skipped 1, needsAction 1.
        assertEquals(LedgerSummary(received = 4, queued = 1, uploaded = 1, failed = 1, skipped = 1, needsAction = 1), again.summary("evt"))
        // Only an uploaded record with a hash contributes, so the set holds h-a alone.
        assertEquals(setOf("h-a"), again.phoneOriginHashes("evt"))
        assertEquals(listOf("c"), again.needsManual.value.map { it.id })
        assertTrue(again.clearNeedsManual())
        // Clearing the needs-manual list drops needsAction to 0, but c stays in the failed count.
        assertEquals(LedgerSummary(received = 4, queued = 1, uploaded = 1, failed = 1, skipped = 1), again.summary("evt"))
    }

    @Test
    fun inactiveEventCountsBalance() = runBlocking {
        val ledger = UploadLedger(file)
        ledger.load()
        ledger.add(record("a"))
        // The record is held as EVENT_INACTIVE until it is acknowledged.
        ledger.setState("a", UploadLedger.EVENT_INACTIVE)
        assertTrue(ledger.acknowledgeInactiveEvent())
        // Acknowledging moves the inactive record into the failed count.
        assertEquals(1, ledger.summary("evt").failed)
        // Retrying the named ids for the event takes the record out of failed and back to PENDING.
        assertTrue(ledger.retryInactiveEvent("evt", setOf("a")))
        assertEquals(0, ledger.summary("evt").failed)
        assertEquals(UploadLedger.PENDING, ledger.find("a")?.state)
    }

    @Test
    fun unreadableFileIsQuarantinedAndKept() = runBlocking {
        // A file that isn't valid JSON is written before the ledger is built.
        file.writeText("{ not a ledger")
        val ledger = UploadLedger(file)
        assertEquals(UploadLedger.LoadStatus.QUARANTINED, ledger.load())
        // The unreadable file is shown to the user as one needs-manual entry with reason code
        // recovery_journal.
        assertEquals("recovery_journal", ledger.needsManual.value.single().reasonCode)
        // A quarantined ledger refuses writes, and the bad file's text is left unchanged.
        assertFalse(ledger.add(record("a")))
        assertEquals("{ not a ledger", file.readText())
        // The marker keeps it quarantined across restarts until the queue is cleared.
        assertEquals(UploadLedger.LoadStatus.QUARANTINED, UploadLedger(file).load())
        // clear ends the quarantine, so a fresh ledger on the same path loads normally.
        assertTrue(ledger.clear())
        assertEquals(UploadLedger.LoadStatus.LOADED, UploadLedger(file).load())
    }
}
