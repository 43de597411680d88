/*
 * Runs the upload queue end to end through the app's AppContainer against BackendStandIn, from a
 * streamed photo to a confirmed, counted upload. Each test first waits for the container's
 * recovery, sets connectivity with setOnline and signs in unless the case needs a missing session.
 * Because uploads finish on background coroutines, the tests poll ledger counts through until
 * rather than expecting results at once. The cases cover a plain upload, the states that wait for
 * the photographer, the WorkManager drain while offline, and a restart that rebuilds the queue
 * from disk.
 */
package com.calsarex.camera.net

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.calsarex.camera.AppContainer
import com.calsarex.camera.CalsaRexApp
import com.calsarex.camera.setOnline
import com.calsarex.camera.capture.CapturedPhoto
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

/** The upload queue (job 14) as the app wires it in AppContainer, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class UploadJobTest {
    /**
     * The application under test; each test reads its container from it, and the restart test
     * builds a second container on the same application.
     */
    private val app = ApplicationProvider.getApplicationContext<CalsaRexApp>()
    /**
     * A short byte array submitted as a JPEG; the first test checks that the stored bytes equal it
     * exactly.
     */
    private val jpeg = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70, 0, -1, -39)

    @Before
    fun setUp() {
        // The backend is shared by the whole process, so it is started once and its stored photos
        // and state are wiped before every test.
        BackendStandIn.ensureStarted()
        BackendStandIn.reset()
    }

    /**
     * getOrThrow turns a failed sign-in into a test failure instead of a silent null session.
     */
    private suspend fun AppContainer.signIn() =
        auth.signInWithPassword("photographer@example.com", "shoot-2024").getOrThrow()

    /**
     * The stream length is passed as both the size hint and the expected size, so intake sees a
     * complete file; the last flag is true only when the MIME type is image/jpeg.
     */
    private suspend fun AppContainer.send(name: String, bytes: ByteArray = jpeg, mime: String = "image/jpeg") =
        uploads.submitStreamed(
            name, mime, CapturedPhoto.Source.FTP, ByteArrayInputStream(bytes),
            bytes.size.toLong(), bytes.size.toLong(), mime == "image/jpeg",
        )

    /**
     * Polls every 50 ms; if the check is still false after 20 s, withTimeout throws and the test
     * fails rather than hanging.
     */
    private suspend fun until(check: suspend () -> Boolean) = withTimeout(20_000) {
        while (!check()) delay(50)
    }

    @Test
    fun aPhotoIsUploadedConfirmedAndCountedLanded() = runBlocking {
        val c = app.container
        // Recovery must finish before anything is submitted, or the queue could still be reloading
        // its ledger and spill.
        assertTrue(c.awaitRecovery())
        setOnline(app, true)
        c.signIn()
        c.uploads.setTargetEvent("evt-wedding", "Asha & Ravi Wedding")
        assertEquals(UploadManager.StreamedResult.ACCEPTED, c.send("IMG_0001.JPG"))
        until { c.uploads.statsForEvent("evt-wedding").uploaded == 1 }
        val landed = BackendStandIn.photos("evt-wedding").single()
        assertEquals("IMG_0001.JPG", landed.filename)
        assertArrayEquals(jpeg, landed.bytes)
        // The hash the backend recorded for the photo is the one the queue lists as coming from
        // the phone.
        assertEquals(setOf(landed.contentHash), c.uploads.phoneOriginHashes("evt-wedding"))
        // The spilled copy of the photo is removed only after the upload is counted, so this waits
        // separately.
        until { c.spill.count() == 0 }
    }

    @Test
    fun lostSignInRefusalAndEndedEventWaitForThePhotographer() = runBlocking {
        val c = app.container
        assertTrue(c.awaitRecovery())
        setOnline(app, true)
        c.uploads.setTargetEvent("evt-wedding", "Asha & Ravi Wedding")
        // No sign-in yet, so the queue has to stop and raise authRequired instead of dropping the
        // photo.
        c.send("IMG_0002.JPG")
        until { c.uploads.authRequired.value }
        c.signIn()
        // Signing in alone doesn't resume the held photo; retryPending sends it again.
        c.uploads.retryPending()
        until { c.uploads.statsForEvent("evt-wedding").uploaded == 1 }

        // A non-JPEG MIME type sets the last submit flag to false, and the backend refuses the
        // file type at presign.
        c.send("IMG_0003.CR3", byteArrayOf(1, 2, 3, 4), "image/x-dcraw")
        until { c.uploads.needsManual.value.isNotEmpty() }
        // The reason shown to the photographer is the presign refusal message for
        // unsupported_file_type.
        assertEquals(ConfirmParser.presignRefusalMessage("unsupported_file_type"), c.uploads.needsManual.value.single().reason)

        // The queue is pointed at a second event, which the backend treats as ended.
        c.uploads.setTargetEvent("evt-gala", "Winter Gala")
        c.send("IMG_0004.JPG")
        until { c.uploads.eventInactive.value.isNotEmpty() }
        // Only after the photographer acknowledges is the held photo counted as failed; nothing is
        // stored for the ended event.
        c.uploads.acknowledgeInactiveEvent()
        until { c.uploads.statsForEvent("evt-gala").failed == 1 }
        assertEquals(emptyList<BackendStandIn.StoredPhoto>(), BackendStandIn.photos("evt-gala"))
    }

    @Test
    fun offlinePhotosDrainInTheBackground() = runBlocking {
        val c = app.container
        assertTrue(c.awaitRecovery())
        c.signIn()
        setOnline(app, false)
        c.uploads.setTargetEvent("evt-wedding", "Asha & Ravi Wedding")
        c.send("IMG_0005.JPG")
        // Submitting while offline enqueues the unique drain work, checked by its name.
        val drains = WorkManager.getInstance(app).getWorkInfosForUniqueWork("calsarex-upload-drain").get()
        assertEquals(WorkInfo.State.ENQUEUED, drains.single().state)
        val worker = TestListenableWorkerBuilder.from(app, UploadDrainWorker::class.java).build()
        // While offline the worker asks to run again later; the same worker run once online drains
        // the queue before it returns, so the upload count is checked without polling.
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        setOnline(app, true)
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(1, c.uploads.statsForEvent("evt-wedding").uploaded)
        assertEquals("IMG_0005.JPG", BackendStandIn.photos("evt-wedding").single().filename)
    }

    @Test
    fun theQueueAndItsSessionSurviveARestart() = runBlocking {
        val before = app.container
        assertTrue(before.awaitRecovery())
        before.signIn()
        setOnline(app, false)
        before.uploads.setTargetEvent("evt-wedding", "Asha & Ravi Wedding")
        before.send("IMG_0006.JPG")
        // The session file must already name the event before the scope is cancelled, or the next
        // start would have no target to restore.
        until { before.shootSessions.load()?.eventId == "evt-wedding" }
        // The process ends with the photo still on the phone; the next start finds it.
        before.scope.cancel()
        // A spill the ledger never recorded (a crash between the two writes) is dropped.
        File(app.filesDir, "spill/orphan").writeBytes(jpeg)
        setOnline(app, true)
        // A new container on the same application stands for the next process start and reads the
        // ledger, spill and session left on disk.
        val after = AppContainer(app)
        assertTrue(after.awaitRecovery())
        // The target event comes back from the saved session without a new setTargetEvent call.
        assertEquals("evt-wedding", after.uploads.targetEventId)
        until { after.uploads.statsForEvent("evt-wedding").uploaded == 1 }
        assertEquals("IMG_0006.JPG", BackendStandIn.photos("evt-wedding").single().filename)
        // The delivered spill goes right after the ledger counts it.
        until { after.spill.count() == 0 }
        // After the restart the queue posts a notification whose title names the restored event.
        val restored = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(restored.any { it.extras.getString("android.title").orEmpty().contains("Asha & Ravi Wedding") })
    }
}
