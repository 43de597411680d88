/*
 * Checks chunked object downloads: PtpPartialInputStream and downloadKnownSize fetch an object in
 * windows no larger than the chunk size, and the Canon and Sony helpers drive PTP exchanges in a
 * fixed order. Each PtpExchange here records the operation codes it receives and answers with a
 * scripted status and payload. The tests compare the exact request lists and check that a chunk
 * that is empty, too long or refused fails the transfer with an IOException.
 */
package com.calsarex.camera.ptp

import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartialReadsTest {
    /**
     * A 10-byte object whose byte values equal their offsets, so any misplaced chunk shows up in
     * the comparison.
     */
    private val obj = ByteArray(10) { it.toByte() }

    @Test
    fun streamRequestsBoundedWindowsAndCompletesOnce() {
        val requests = mutableListOf<Pair<Long, Int>>()
        var completed = 0
        // A size of 10 with chunks of 4 gives windows at 0, 4 and 8, the last one cut to 2 bytes.
        val stream = PtpPartialInputStream(10, 4, { off, len ->
            requests += off to len; obj.copyOfRange(off.toInt(), off.toInt() + len)
        }) { completed++ }
        assertArrayEquals(obj, stream.readBytes())
        assertEquals(-1, stream.read())
        assertEquals(listOf(0L to 4, 4L to 4, 8L to 2), requests)
        // The completion callback runs once, even after an extra read past the end.
        assertEquals(1, completed)
    }

    @Test
    fun shortEmptyOrOverlongChunksFailTheTransfer() {
        // An empty chunk would never finish, and a chunk longer than asked overruns the window;
        // both throw.
        assertThrows(IOException::class.java) { PtpPartialInputStream(10, 4, { _, _ -> ByteArray(0) }).readBytes() }
        assertThrows(IOException::class.java) { PtpPartialInputStream(10, 4, { _, len -> ByteArray(len + 1) }).readBytes() }
        // Short chunks are fine as long as each one makes progress.
        assertArrayEquals(obj, PtpPartialInputStream(10, 4, { off, _ -> obj.copyOfRange(off.toInt(), off.toInt() + 1) }).readBytes())

        assertArrayEquals(obj, downloadKnownSize(10, 4) { off, len -> obj.copyOfRange(off.toInt(), off.toInt() + len) })
        assertThrows(IOException::class.java) { downloadKnownSize(10, 4) { _, _ -> ByteArray(0) } }
        // A size above Int.MAX_VALUE can't fit in one byte array, so it throws.
        assertThrows(IOException::class.java) { downloadKnownSize(Int.MAX_VALUE + 1L, 4) { _, len -> ByteArray(len) } }
    }

    @Test
    fun canonDownloadSendsTransferCompleteOnlyAfterEveryByte() {
        val ops = mutableListOf<Int>()
        val ok = PtpExchange { op, params, _ ->
            ops += op
            // params[1] is the offset and params[2] the length of the window being read.
            if (op == 0x9107) 0x2001 to obj.copyOfRange(params[1], params[1] + params[2]) else 0x2001 to ByteArray(0)
        }
        assertArrayEquals(obj, downloadCanonEosObject(7, 10, 4, ok))
        // Three window reads (4, 4 and 2 bytes) come first; the closing operation is sent only
        // after the last byte.
        assertEquals(listOf(0x9107, 0x9107, 0x9107, 0x9117), ops)

        ops.clear()
        // When the first read is refused, nothing else is sent, including the closing operation.
        val refused = PtpExchange { op, _, _ -> ops += op; 0x2002 to ByteArray(0) }
        assertThrows(IOException::class.java) { downloadCanonEosObject(7, 10, 4, refused) }
        assertEquals(listOf(0x9107), ops)
    }

    @Test
    fun canonStagingRollsBackToPlainPtpWhenRemoteModeListsNothing() {
        val ops = mutableListOf<Int>()
        // The handle list given outside remote mode; staging must fall back to it.
        val plainList = byteArrayOf(1, 0, 0, 0, 5, 0, 0, 0)
        var remote = false
        val exchange = PtpExchange { op, _, _ ->
            ops += op
            when (op) {
                // One operation turns remote mode on and another turns it off, so the listing
                // depends on which ran last.
                0x9114 -> { remote = true; 0x2001 to ByteArray(0) }
                0x1003 -> { remote = false; 0x2001 to ByteArray(0) }
                0x1007 -> 0x2001 to if (remote) byteArrayOf(0, 0, 0, 0) else plainList
                else -> 0x2001 to ByteArray(0)
            }
        }
        val staged = stageCanonRemote(longArrayOf(5), exchange)
        assertEquals(false, staged.remoteMode)
        assertArrayEquals(longArrayOf(5), staged.handles)
        // Remote mode returned no handles, so staging left it and listed again in plain mode.
        assertEquals(listOf(0x9114, 0x9115, 0x1007, 0x1003, 0x1002, 0x1007), ops)

        val sonyOps = mutableListOf<Int>()
        // The second exchange is refused and the handshake stops there, with two operations sent.
        runSonySdioHandshake { op, _, _ -> sonyOps += op; (if (sonyOps.size == 2) 0x2002 else 0x2001) to ByteArray(0) }
        assertEquals(listOf(0x9201, 0x9201), sonyOps)
    }
}
