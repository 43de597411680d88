package com.calsarex.camera.ptp

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calsarex.camera.auth.AuthRepository
import com.calsarex.camera.net.ApiClient
import com.calsarex.camera.net.TestQueue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.camera.CameraStandIn
import stubs.camera.SamplePhotos
import stubs.camera.ShadowCameraUsbConnection
import stubs.camera.ShadowCameraUsbManager

/** The camera jobs through CameraBrowser, against the stand-in camera, into an offline queue. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCameraUsbManager::class, ShadowCameraUsbConnection::class])
class CameraJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var queue: TestQueue
    private lateinit var browser: CameraBrowser
    private lateinit var camera: CameraStandIn

    private fun start() = runBlocking {
        listOf("DSC_0001.JPG", "DSC_0002.JPG", "DSC_0003.NEF").forEachIndexed { i, name ->
            SamplePhotos.write(File(folder.root, name), 0x203040 * (i + 1))
        }
        camera = CameraStandIn(folder.root)
        // Offline, the queue keeps what it takes in; the API is never reached.
        queue = TestQueue(ApiClient(AuthRepository(ApplicationProvider.getApplicationContext())), scope, online = false)
        queue.ledger.load()
        queue.uploads.setTargetEvent("evt-wedding", "Asha & Ravi Wedding")
        browser = CameraBrowser(queue.context, queue.uploads, scope)
    }

    @After
    fun tearDown() {
        browser.stop()
        camera.close()
        scope.cancel()
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun queued() = queue.uploads.feed.value.map { it.filename }.toSet()

    @Test
    fun wifiCameraListsTheCardUploadsTheSelectionWithoutRawAndQueuesNewShots() {
        start()
        val port = camera.servePtpIp(0)
        browser.connect("Wi-Fi · 127.0.0.1", true) { PtpIpDevice.connect("127.0.0.1", port = port) }
        waitFor("the card") { browser.status.value == CameraBrowser.Status.READY }
        assertEquals("Z 6", browser.cameraName.value)
        assertEquals(setOf("DSC_0001.JPG", "DSC_0002.JPG", "DSC_0003.NEF"), browser.photos.value.map { it.filename }.toSet())

        browser.uploadSelected(browser.photos.value.map { it.handle }.toSet())
        waitFor("the upload") { browser.message.value != null }
        assertTrue(browser.message.value!!, browser.message.value!!.startsWith("2 photos") && "1 RAW" in browser.message.value!!)
        assertEquals(setOf("DSC_0001.JPG", "DSC_0002.JPG"), queued())

        SamplePhotos.write(File(folder.root, "DSC_0004.JPG"), 0xC0392B)
        waitFor("the new shot") { "DSC_0004.JPG" in queued() }
        waitFor("the live row") { browser.photos.value.first().let { it.auto && it.filename == "DSC_0004.JPG" } }

        // Nothing on Wi-Fi says the link went away: the live watcher notices it.
        camera.close()
        waitFor("the lost link") { browser.status.value == CameraBrowser.Status.DISCONNECTED }
    }

    @Test
    fun usbCameraSavesToThePhoneAndAfterAReplugAsksAboutPhotosTakenMeanwhile() {
        start()
        camera.plugInUsb()
        val usb = UsbCameraSource(queue.context)
        usb.watchHotplug(onAttached = browser::onUsbAttached, onDetached = browser::onUsbDetached)
        browser.connect("USB camera", false) { usb.open() }
        waitFor("the card") { browser.status.value == CameraBrowser.Status.READY }

        browser.downloadSelected(browser.photos.value.filterNot { it.isRaw }.map { it.handle }.toSet())
        waitFor("the save") { browser.message.value != null }
        assertEquals("Saved 2 photos to your phone (Pictures/CalsaRex).", browser.message.value)

        camera.unplugUsb()
        waitFor("the loss") { browser.status.value == CameraBrowser.Status.DISCONNECTED }
        SamplePhotos.write(File(folder.root, "DSC_0004.JPG"), 0xC0392B)
        Thread.sleep(600) // the card notices the new file
        camera.plugInUsb()
        waitFor("the reconnect") { browser.status.value == CameraBrowser.Status.READY }
        // The stand-in reports no serial, so the body can't be proven the same: the new photo waits.
        assertEquals(1, browser.pendingReconnectCount.value)
        browser.declineReconnectImports()
        assertEquals(0, browser.pendingReconnectCount.value)
    }
}
