/*
 * Checks that the shoot session and the camera recovery snapshot are kept only while an event is
 * set. With no event nothing loads, even after FTP is switched on. Setting an event makes both
 * load back. Clearing the event drops both the session and the snapshot.
 */
package com.calsarex.camera.capture

import androidx.test.core.app.ApplicationProvider
import com.calsarex.camera.ptp.CameraIdentity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShootSessionStoreTest {
    @Test
    fun sessionAndCameraRecoveryRoundTrip() = runBlocking {
        val store = ShootSessionStore(ApplicationProvider.getApplicationContext())
        // Starts from no event, whatever the store held before.
        store.setEvent(null, "")
        // Nothing is kept without an event.
        store.setFtpEnabled(true)
        assertNull(store.load())
        store.setEvent("evt-wedding", "Asha & Ravi Wedding")
        store.setFtpEnabled(true)
        val snapshot = CaptureRecoverySnapshot(CameraIdentity(1193, 12802, "SN1", "EOS R6"), listOf(12L, 7L))
        store.saveCaptureRecovery(snapshot)
        val session = store.load()!!
        // An FTP-enabled session loads back with connection method "FTP" alongside the event's id
        // and name.
        assertEquals(listOf("evt-wedding", "Asha & Ravi Wedding", "FTP", true), listOf(session.eventId, session.eventName, session.connectionMethod, session.ftpEnabled))
        assertEquals(snapshot, store.loadCaptureRecovery())
        store.setEvent(null, "")
        assertNull(store.load())
        assertNull(store.loadCaptureRecovery())
    }
}
