/*
 * Tests camera identity comparison and the recovery choices after a connect. The choices are which
 * card handles count as confirmed, which wait for confirmation, which upload, and when the
 * recovery state is persisted. The body and card fixtures are shared by every test, and card holds
 * handles 1 to 4.
 */
package com.calsarex.camera.ptp

import com.calsarex.camera.capture.CaptureRecoverySnapshot
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecoveryPoliciesTest {
    private val body = CameraIdentity(0x04A9, 0x32F4, "SN1", "EOS R5")
    private val card = longArrayOf(1, 2, 3, 4)

    @Test
    fun identitiesProveSameOnlyBySerial() {
        // Matching serials give SAME even when the models differ.
        assertEquals(CameraIdentity.Comparison.SAME, body.compareToPrevious(body.copy(model = "other")))
        assertEquals(CameraIdentity.Comparison.DIFFERENT, body.compareToPrevious(body.copy(serial = "SN2")))
        // With no serial on either side, matching models give only UNCERTAIN, and different models
        // give DIFFERENT.
        assertEquals(CameraIdentity.Comparison.UNCERTAIN, CameraIdentity(model = "EOS R5").compareToPrevious(CameraIdentity(model = "EOS R5")))
        assertEquals(CameraIdentity.Comparison.DIFFERENT, CameraIdentity(model = "EOS R5").compareToPrevious(CameraIdentity(model = "EOS R6")))
        // With no previous identity, the result is UNCERTAIN.
        assertEquals(CameraIdentity.Comparison.UNCERTAIN, body.compareToPrevious(null))
    }

    @Test
    fun freshConnectResumesOnlyTheSameCameraAndOtherwiseConfirmsTheCard() {
        val snapshot = CaptureRecoverySnapshot(body, listOf(1L, 2L))
        // The snapshot's confirmed handles 1 and 2 are restored, and 3 and 4 are left pending.
        val same = CaptureRecoveryPolicy.decideFreshConnect(snapshot, body, card)
        assertEquals(setOf(1L, 2L), same.confirmedHandles)
        assertArrayEquals(longArrayOf(3, 4), same.pendingConfirmation)
        assertTrue(same.restoredConfirmedSet)
        assertFalse(same.persistAllAsConfirmed)

        // A different serial baselines all four card handles as confirmed and persists them,
        // leaving nothing pending.
        val other = CaptureRecoveryPolicy.decideFreshConnect(snapshot, body.copy(serial = "SN2"), card)
        assertEquals(card.toSet(), other.confirmedHandles)
        assertEquals(0, other.pendingConfirmation.size)
        assertTrue(other.persistAllAsConfirmed)
        assertFalse(other.restoredConfirmedSet)

        // An uncertain camera is baselined but the durable snapshot is left alone.
        val unsure = CaptureRecoveryPolicy.decideFreshConnect(snapshot, null, card)
        assertEquals(card.toSet(), unsure.confirmedHandles)
        assertFalse(unsure.persistAllAsConfirmed)

        // With no snapshot, the baseline is persisted.
        assertTrue(CaptureRecoveryPolicy.decideFreshConnect(null, body, card).persistAllAsConfirmed)
    }

    @Test
    fun reconnectConfirmationUploadsOnlyVisibleRowsAndBatcherPersistsByCountOrTime() {
        // toUpload is the intersection, {4}. The rest of the first set is confirmed without
        // upload, and 9 is ignored.
        val split = ReconnectConfirmPolicy.partition(setOf(3L, 4L, 5L), setOf(4L, 9L))
        assertEquals(setOf(4L), split.toUpload)
        assertEquals(setOf(3L, 5L), split.confirmWithoutUpload)

        // Trace: the confirms at 0, 10 and 20 reach the count of 3. At 1020, only two confirms
        // have followed, but 1000 ms have passed since 20. A flush at 1030 has nothing new, and a
        // flush at 1050 writes the one confirm from 1040.
        val batcher = RecoveryPersistBatcher(everyNConfirms = 3, intervalMs = 1_000)
        assertFalse(batcher.onConfirmed(0)); assertFalse(batcher.onConfirmed(10))
        assertTrue(batcher.onConfirmed(20))
        assertFalse(batcher.onConfirmed(100))
        assertTrue(batcher.onConfirmed(1_020))
        assertFalse(batcher.onFlush(1_030))
        batcher.onConfirmed(1_040)
        assertTrue(batcher.onFlush(1_050))
    }
}
