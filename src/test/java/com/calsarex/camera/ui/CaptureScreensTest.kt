package com.calsarex.camera.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent as AndroidIntent
import androidx.core.content.FileProvider
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.calsarex.camera.MainActivity
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.R
import com.calsarex.camera.auth.AuthRepository
import com.calsarex.camera.backendThen
import com.calsarex.camera.setOnline
import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.capture.UploadStage
import com.calsarex.camera.ftp.FtpServer
import com.calsarex.camera.net.EventDto
import com.calsarex.camera.ptp.CameraBrowser
import com.calsarex.camera.util.WizardPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.camera.CameraStandIn
import stubs.camera.SamplePhotos
import stubs.camera.ShadowCameraUsbConnection
import stubs.camera.ShadowCameraUsbManager
import java.io.File
import java.nio.file.Files

/**
 * The SENDING stage's jobs through MainActivity, against the backend stand-in: the connect
 * wizard, the readiness checklist, FTP receive, phone upload and the camera panel's progress.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCameraUsbManager::class, ShadowCameraUsbConnection::class])
class CaptureScreensTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = backendThen(rule)

    private val w = WizardStrings.EN
    private val s = AppStrings.EN
    private lateinit var vm: MainViewModel

    /** The wedding selected and the send chooser opened: the capture screen and its wizard. */
    @Before
    fun openSending() {
        setOnline(rule.activity.application, true)
        vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        // A low battery that is not charging leaves one red row on the readiness checklist.
        shadowOf(rule.activity.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10)
        signIn()
        rule.runOnUiThread {
            vm.finishOnboarding()
            vm.selectEvent(EventDto("evt-wedding", "Asha & Ravi Wedding", status = "active", isActive = true))
            vm.openSendChooser()
        }
        rule.waitForIdle()
    }

    /** Signed in afresh as the seed's photographer, whose events are loaded (the class's tests share one process). */
    private fun signIn() {
        until { vm.auth.state.value !is AuthRepository.AuthState.Loading }
        if (vm.auth.state.value is AuthRepository.AuthState.SignedIn) {
            rule.runOnUiThread { vm.signOut() }
            until { vm.auth.state.value is AuthRepository.AuthState.SignedOut }
        }
        rule.runOnUiThread { vm.signInWithPassword("photographer@example.com", "shoot-2024") }
        until { vm.events.value.events.any { it.id == "evt-wedding" } }
    }

    /** Waits for [done], running what the app posts to the main thread meanwhile. */
    private fun until(done: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Clicks the clickable node with [text] drawn last (the wizard's, over the capture screen), scrolled
     * into view first when it lies in a scrolling list.
     */
    private fun tap(text: String) {
        val matcher = hasText(text) and hasClickAction()
        val node = rule.onAllNodes(matcher)[rule.onAllNodes(matcher).fetchSemanticsNodes().size - 1]
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    private fun waitFor(text: String) =
        until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Intent, readiness (confirming its red rows), model, method, safety. */
    private fun toMethod(method: String) {
        tap(w.intentLiveTitle)
        tap(s.readyDoneBtn)
        rule.onNodeWithText(s.readyDoneRedTitle).assertIsDisplayed()
        rule.onAllNodes(hasText(s.readyDoneBtn))[1].performClick()
        tap("R5")
        tap(method)
        tap(w.iUnderstand)
    }

    /** Back on event home, then the send chooser again: the capture screen opens afresh with its wizard. */
    private fun reopenSending() {
        rule.runOnUiThread { vm.backToEventHome() }
        rule.waitForIdle()
        rule.runOnUiThread { vm.openSendChooser() }
    }

    private fun lastMethod() = runBlocking { WizardPrefs(rule.activity).load().lastMethod }

    @Test
    fun wizardReachesEachMethodsLastStepAndRemembersTheMethod() {
        toMethod(w.connectUsbTitle)
        tap(w.next)
        tap(w.showMyPhotos)
        // The one-time cable hint guards the first USB connect.
        tap(s.otgHintConfirm)
        until { lastMethod() == "USB" }

        reopenSending()
        toMethod(w.connectWifiTitle)
        tap(w.next)
        tap(w.next)
        rule.onNode(hasText(w.cameraAddress)).performTextReplacement("127.0.0.1")
        tap(w.connect)
        until { lastMethod() == "WIFI" }

        reopenSending()
        toMethod(w.connectAutoTitle)
        // The server has bound or failed before the guide is walked, as an error replaces its steps.
        until { vm.ftpOn.value && vm.ftp.state.value != FtpServer.State.STOPPED }
        tap(w.ftpVenueNoTitle)
        // The guide's length follows the brand. Its last step, the test, has no Next: it waits for the
        // camera, or (on a machine with no LAN address) says the server couldn't start.
        while (rule.onAllNodes(hasText(w.next) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()) tap(w.next)
        until { listOf(w.ftpTestTitle, w.tryAgain).any { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }

        // The sheet offers the method that worked last first, marked as last time's.
        rule.onNodeWithText("×").performClick()
        // The Wi-Fi camera's panel, still connecting to the address typed, closes first.
        tap(s.close)
        tap(s.captureConnectOptions)
        // The sheet loads the stored method as it opens.
        until { rule.onAllNodes(hasText(w.sameAsLastTime, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(w.sameAsLastTime, substring = true).assertIsDisplayed()
    }

    @Test
    fun readinessListsItsChecksAndConfirmsRedRows() {
        shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        tap(w.intentLiveTitle)
        rule.onNodeWithText(s.readyEventTitle).assertIsDisplayed()
        tap(s.readyNotifAllow)
        assertEquals(
            android.Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions?.single(),
        )
        tap(s.readyDoneBtn)
        rule.onNodeWithText(s.readyDoneRedTitle).assertIsDisplayed()
        rule.onAllNodes(hasText(s.readyBatteryTitle))[1].assertIsDisplayed()
        // Cancel keeps the checklist; confirming goes on to the model question.
        rule.onNodeWithText(s.cancel).performClick()
        rule.onAllNodes(hasText(s.readyCheck))[0].assertIsDisplayed()
        tap(s.readyDoneBtn)
        rule.onAllNodes(hasText(s.readyDoneBtn))[1].performClick()
        rule.onNodeWithText(w.modelTitle).assertIsDisplayed()

        // The checklist opened from the capture screen asks too, from its header and from its Done.
        rule.onNodeWithText("×").performClick()
        tap(s.readyCheck)
        rule.onAllNodes(hasText(s.readyDoneBtn) and hasClickAction())[0].performClick()
        rule.onNodeWithText(s.readyDoneRedTitle).assertIsDisplayed()
        rule.onNodeWithText(s.cancel).performClick()
        tap(s.doneBtn)
        rule.onNodeWithText(s.readyDoneRedTitle).assertIsDisplayed()
    }

    @Test
    fun ftpReceiveTakesACameraUploadToTheBackend() {
        rule.onNodeWithText("×").performClick()
        rule.onNode(isToggleable()).performClick()
        tap(w.iUnderstand)
        until { vm.ftp.state.value == FtpServer.State.LISTENING || vm.ftp.state.value == FtpServer.State.ERROR }
        if (vm.ftp.state.value == FtpServer.State.ERROR) {
            // A machine with no LAN address (no Wi-Fi, no hotspot) has nothing a camera could reach:
            // the screen says so instead of showing a login. FtpSessionTest takes a camera's upload.
            waitFor(w.ftpErrorTitle)
            assertTrue(vm.ftp.usableIpv4() == null)
            return
        }
        val creds = vm.ftp.creds.value!!
        rule.onNodeWithText(creds.password).assertIsDisplayed()

        val jpeg = Files.createTempFile("shot", ".jpg").toFile().also { SamplePhotos.write(it, 0x2980B9) }
        FTPClient().run {
            connect(creds.host, creds.port)
            assertTrue(login(creds.password, creds.password))
            enterLocalPassiveMode()
            setFileType(FTP.BINARY_FILE_TYPE)
            assertTrue(jpeg.inputStream().use { storeFile("DSC_0100.JPG", it) })
            logout()
            disconnect()
        }
        until {
            vm.uploads.feed.value.any { it.source == CapturedPhoto.Source.FTP && it.stage == UploadStage.UPLOADED }
        }
        assertTrue(BackendStandIn.photos("evt-wedding").any { it.filename == "DSC_0100.JPG" })

        rule.onNode(isToggleable()).performClick()
        until { vm.ftp.state.value == FtpServer.State.STOPPED }
    }

    @Test
    fun phoneUploadQueuesPickedPhotosReportsABadFileAndCancels() {
        tap(w.intentPhoneTitle)
        val dir = File(rule.activity.filesDir, "crash-reports").apply { mkdirs() }
        val good = (1..2).map { File(dir, "IMG_$it.JPG").also { f -> SamplePhotos.write(f, 0x27AE60) } }
        val bad = File(dir, "IMG_3.JPG").apply { writeText("not a photo") }
        pick(good + bad)
        tap(rule.activity.getString(R.string.local_queue_selected, 3))
        until { !vm.galleryImport.value.importing && vm.galleryImport.value.processed == 3 }
        assertEquals(2, vm.galleryImport.value.accepted)
        rule.onNodeWithText(s.importSummary(2, 0, 1).substringBefore(" ·"), substring = true).assertIsDisplayed()
        assertEquals(1, vm.galleryImport.value.details.size)

        // A second pick, cancelled on the selection screen, queues nothing.
        tap(s.phonePickPhotos)
        pickResult(good)
        rule.onNodeWithContentDescription(rule.activity.getString(R.string.cd_back)).performClick()
        rule.waitForIdle()
        assertTrue(!vm.localSelection.value.visible)
        assertEquals(3, vm.galleryImport.value.total)
    }

    @Test
    fun theCameraProgressBarReadAsItsWorkEndsIsEmpty() {
        val card = Files.createTempDirectory("card").toFile()
        SamplePhotos.write(File(card, "DSC_0001.JPG"), 0x203040)
        // Plugged into the phone the view model's container watches (the first test's application).
        val camera = CameraStandIn(card).apply { plugInUsb(vm.getApplication()) }
        rule.onNodeWithText("×").performClick()
        rule.runOnUiThread { vm.browseUsb(rule.activity) }
        until { vm.browser.status.value == CameraBrowser.Status.READY }
        // A save half done, then its end, which puts the total back at 0 before the screen recomposes.
        @Suppress("UNCHECKED_CAST")
        val progress = CameraBrowser::class.java.getDeclaredField("_progress").apply { isAccessible = true }
            .get(vm.browser) as MutableStateFlow<Pair<Int, Int>>
        progress.value = 1 to 2
        until { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.5f, 0f..1f))).fetchSemanticsNodes().isNotEmpty() }
        rule.mainClock.autoAdvance = false
        progress.value = 0 to 0
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0f, 0f..1f))).assertExists()
        rule.mainClock.autoAdvance = true
        rule.runOnUiThread { vm.closeBrowser() }
        camera.close()
    }

    private fun pick(files: List<File>) {
        tap(s.phonePickPhotos)
        pickResult(files)
    }

    /** Answers the photo picker the screen started with [files]. */
    private fun pickResult(files: List<File>) {
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        // The picker hands content URIs; the app's own FileProvider serves these files as such. It keeps
        // each authority's roots in a static, where an earlier test in this process left its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val uris = files.map { FileProvider.getUriForFile(rule.activity, "com.calsarex.camera.crash-files", it) }
        val data = AndroidIntent().apply {
            clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
        until { vm.localSelection.value.candidates.size == files.size }
    }
}
