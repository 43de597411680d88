/*
 * Runs the camera jobs through MainViewModel against CameraStandIn and BackendStandIn, signed in
 * with the wedding event selected. start writes three sample photos, including one RAW file, into
 * a temporary folder that the camera serves, then signs out, signs in and selects the event. The
 * Wi-Fi test goes from browsing to saving, uploading, sending a new shot and noticing a lost link;
 * the USB test unplugs, adds a photo and replugs. tearDown closes the browser and camera and
 * cancels both coroutine scopes so no job outlives the test.
 */
package com.calsarex.camera.ptp

import android.net.ConnectivityManager
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.calsarex.camera.CalsaRexApp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.auth.AuthRepository
import com.calsarex.camera.setOnline
import com.calsarex.camera.waitFor
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.camera.CameraStandIn
import stubs.camera.SamplePhotos
import stubs.camera.ShadowCameraUsbConnection
import stubs.camera.ShadowCameraUsbManager

/**
 * The camera jobs through MainViewModel as the app joins them, against the stand-in camera and
 * the backend stand-in, signed in with the wedding selected.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCameraUsbManager::class, ShadowCameraUsbConnection::class])
class CameraJobsTest {
    /**
     * The folder is the camera's card: files written into it appear as photos on the camera.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app: CalsaRexApp = ApplicationProvider.getApplicationContext()
    private lateinit var vm: MainViewModel
    private lateinit var camera: CameraStandIn

    @Before
    fun start() {
        // The backend is started once per process and emptied before each test.
        BackendStandIn.ensureStarted()
        BackendStandIn.reset()
        setOnline(app, true)
        // Each sample gets a different colour value, so the three files differ.
        listOf("DSC_0001.JPG", "DSC_0002.JPG", "DSC_0003.NEF").forEachIndexed { i, name ->
            SamplePhotos.write(File(folder.root, name), 0x203040 * (i + 1))
        }
        camera = CameraStandIn(folder.root)
        // DataStore files are kept per process, so a session from an earlier test would carry over.
        runBlocking { AuthRepository(app).signOut() }
        vm = MainViewModel(app)
        // Sign-in waits for the signed-out state so the new session doesn't race the sign-out.
        waitFor("signed out") { vm.auth.state.value == AuthRepository.AuthState.SignedOut }
        vm.signInWithPassword("photographer@example.com", "shoot-2024")
        // The events must be loaded before the wedding event can be selected by id.
        waitFor("the events") { vm.events.value.events.isNotEmpty() }
        vm.selectEvent(vm.events.value.events.single { it.id == "evt-wedding" })
    }

    @After
    fun tearDown() {
        vm.closeBrowser()
        camera.close()
        vm.viewModelScope.cancel()
        app.container.scope.cancel()
    }

    /**
     * Filenames stored for the wedding event, compared as a set since arrival order varies.
     */
    private fun landed() = BackendStandIn.photos("evt-wedding").map { it.filename }.toSet()

    @Test
    fun wifiCameraByTypedAddressSavesUploadsTheSelectionWithoutRawAndSendsNewShots() {
        camera.servePtpIp()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The callbacks registered before browsing are noted so only the app's new Wi-Fi request
        // is answered.
        val before = shadowOf(cm).networkCallbacks.toSet()
        vm.browseWifi(app, "127.0.0.1")
        // The phone's Wi-Fi answers the app's request for it (Robolectric's network is on Wi-Fi).
        waitFor("the Wi-Fi request") { (shadowOf(cm).networkCallbacks - before).isNotEmpty() }
        (shadowOf(cm).networkCallbacks - before).forEach { it.onAvailable(cm.activeNetwork!!) }
        val browser = vm.browser
        waitFor("the card") { browser.status.value == CameraBrowser.Status.READY }
        assertEquals("Z 6", browser.cameraName.value)
        assertEquals(setOf("DSC_0001.JPG", "DSC_0002.JPG", "DSC_0003.NEF"), browser.photos.value.map { it.filename }.toSet())

        // Only the two JPEG handles are saved, which the message confirms.
        vm.downloadSelected(browser.photos.value.filterNot { it.isRaw }.map { it.handle }.toSet())
        waitFor("the save") { browser.message.value != null }
        assertEquals("Saved 2 photos to your phone (Pictures/CalsaRex).", browser.message.value)

        // All three handles are sent, but only the JPEGs land and the message reports one RAW file
        // left out.
        vm.uploadSelected(browser.photos.value.map { it.handle }.toSet())
        waitFor("the uploads") { landed() == setOf("DSC_0001.JPG", "DSC_0002.JPG") }
        assertTrue(browser.message.value!!, "1 RAW" in browser.message.value!!)

        // A file added to the card while connected is uploaded without being selected.
        SamplePhotos.write(File(folder.root, "DSC_0004.JPG"), 0xC0392B)
        waitFor("the new shot") { "DSC_0004.JPG" in landed() }

        // Nothing on Wi-Fi says the link went away: the live watcher notices it.
        camera.close()
        waitFor("the lost link") { browser.status.value == CameraBrowser.Status.DISCONNECTED }
    }

    @Test
    fun usbCameraAfterAReplugAsksAboutPhotosTakenWhileUnplugged() {
        // The camera is attached over USB before browsing starts.
        camera.plugInUsb()
        vm.browseUsb(app)
        val browser = vm.browser
        waitFor("the card") { browser.status.value == CameraBrowser.Status.READY }
        assertEquals(3, browser.photos.value.size)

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
