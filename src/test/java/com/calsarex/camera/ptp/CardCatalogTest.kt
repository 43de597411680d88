/*
 * Checks enumerateCardCatalog, which reads object info for each handle in batches, keeps only
 * readable files, reports progress after each batch and returns entries sorted for display. Handle
 * 1 is the DCIM folder and handle 6 has no info, so neither appears in the result. The second call
 * checks the progress report for an empty handle list.
 */
package com.calsarex.camera.ptp

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardCatalogTest {

    @Test
    fun catalogSkipsFoldersAndUnreadableObjectsReportsBatchesAndSortsNewestFirst() = runBlocking {
        // Handles 2 and 5 share a date, handle 3 has none, and handle 6 is missing from the map,
        // so getObjectInfo returns null for it.
        val infos = mapOf(
            1L to PtpObjectInfo(0x3001, 0, "DCIM"),
            2L to PtpObjectInfo(0x3801, 10, "IMG_0002.JPG", "20240101T100000"),
            3L to PtpObjectInfo(0x3801, 10, "IMG_0003.JPG", null),
            4L to PtpObjectInfo(0x3801, 10, "IMG_0004.JPG", "20240101T120000"),
            5L to PtpObjectInfo(0x3801, 10, "IMG_0005.JPG", "20240101T100000"),
        )
        val batches = mutableListOf<Triple<Int, Int, Int>>()
        val handles = longArrayOf(1, 2, 3, 4, 5, 6)
        // The callback receives the entries loaded so far, the handles read and the total handle
        // count.
        val entries = enumerateCardCatalog(handles, batchSize = 4, getObjectInfo = { infos[it] }) { loaded, read, total ->
            batches += Triple(loaded.size, read, total)
        }
        // Newest date first, equal dates by descending filename, undated last.
        assertEquals(listOf(4L, 5L, 2L, 3L), entries.map { it.handle })
        // With batches of 4, the first batch reads handles 1 to 4 and keeps 3 (the folder is
        // dropped); the second reads 5 and 6 and brings the kept total to 4.
        assertEquals(listOf(Triple(3, 4, 6), Triple(4, 6, 6)), batches)

        val empty = mutableListOf<Pair<Int, Int>>()
        // An empty handle list still produces one progress call, with 0 read of 0.
        enumerateCardCatalog(LongArray(0), 50, { null }) { _, read, total -> empty += read to total }
        assertEquals(listOf(0 to 0), empty)
    }
}
