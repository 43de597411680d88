package com.calsarex.camera.ui

import android.graphics.Bitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calsarex.camera.CalsaRexApp
import com.calsarex.camera.MainActivity
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.backendThen
import com.calsarex.camera.setOnline
import com.calsarex.camera.auth.AuthRepository
import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.net.AppUpdateState
import com.calsarex.camera.net.LogKind
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn
import java.io.ByteArrayOutputStream

/**
 * Issue 10's screens, each job through MainActivity against the backend stand-in: sign-in, the
 * event list, the event home, the gallery, the update nudge, help and onboarding, Telugu.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = backendThen(compose)

    private val en = AppStrings.EN
    private val app = ApplicationProvider.getApplicationContext<CalsaRexApp>()
    /**
     * The screens' view model. Its container is the one the screens use: AndroidViewModelFactory keeps
     * the first test's application in a static, so after the first test it isn't [app]'s.
     */
    private lateinit var vm: MainViewModel

    /**
     * Online, and signed out with nothing selected or queued. The class's tests share one
     * Robolectric sandbox, so what the app stored in one test (the session, the selected event,
     * the queue) is still there in the next.
     */
    @Before
    fun signedOutAndOnline() {
        setOnline(app, true)
        vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        compose.waitUntil(15_000) { vm.auth.state.value !is AuthRepository.AuthState.Loading && vm.showOnboarding.value != null }
        if (vm.auth.state.value is AuthRepository.AuthState.SignedIn) {
            compose.runOnUiThread { vm.clearSelection(); vm.signOutAndDeleteLocalQueue() }
        }
        waitText(en.signInTitle)
    }

    private fun waitText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun button(text: String): SemanticsNodeInteraction =
        compose.onAllNodesWithText(text).filterToOne(hasClickAction())

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextInput(value)

    /** Signs in as the seed's photographer and passes the first-run interview if it shows. */
    private fun signIn() {
        waitText(en.signInTitle)
        type(en.emailLabel, EMAIL)
        type(en.passwordLabel, PASSWORD)
        button(en.signIn).performClick()
        compose.waitUntil(15_000) { !gone(en.obSkip) || !gone(WEDDING) }
        if (!gone(en.obSkip)) button(en.obSkip).performClick()
        waitText(WEDDING)
    }

    private fun openWedding() {
        compose.onNodeWithText(WEDDING).performClick()
        waitText(en.uploadingTo)
    }

    /** Sends a small JPEG under each of [names] through the upload queue, the i-th in colour [from] + i. */
    private fun send(names: List<String>, from: Int = 1) {
        vm.container.scope.launch {
            names.forEachIndexed { n, name ->
                val jpeg = ByteArrayOutputStream().also {
                    Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF000000.toInt() or (from + n) * 0x030507) }
                        .compress(Bitmap.CompressFormat.JPEG, 80, it)
                }.toByteArray()
                vm.container.uploads.submitStreamed(
                    name, "image/jpeg", CapturedPhoto.Source.GALLERY, jpeg.inputStream(),
                    jpeg.size.toLong(), jpeg.size.toLong(), alreadyJpegBounded = true,
                )
            }
        }
    }

    /** Sends [count] small JPEGs, each its own colour, through the upload queue and waits until the stand-in holds them. */
    private fun upload(count: Int, from: Int = 1) {
        val landed = BackendStandIn.photos(WEDDING_ID).size
        send((from until from + count).map { "shot-$it.jpg" }, from)
        compose.waitUntil(60_000) { BackendStandIn.photos(WEDDING_ID).size == landed + count }
    }

    @Test
    fun signInByPassword() {
        waitText(en.signInTitle)
        button(en.signIn).performClick()
        waitText(en.errEnterEmailPassword)

        type(en.emailLabel, EMAIL)
        type(en.passwordLabel, "not-the-password")
        button(en.signIn).performClick()
        waitText(en.errWrongCredentials)

        compose.onNodeWithText(en.passwordLabel).performTextClearance()
        type(en.passwordLabel, PASSWORD)
        button(en.signIn).performClick()
        compose.waitUntil(15_000) { !gone(en.obSkip) || !gone(WEDDING) }
        if (!gone(en.obSkip)) button(en.obSkip).performClick()
        waitText(WEDDING)
        // Only events that take uploads are listed.
        assert(gone("Winter Gala"))
    }

    @Test
    fun eventListWithStatsAndOfflineMessage() {
        signIn()
        waitText(en.statUploaded)
        waitText(en.statToSend)

        // A reminder for an event not yet listed reloads the list, and the backend is out of reach.
        BackendStandIn.stop()
        // As MainActivity hands on a reminder's event id.
        compose.runOnUiThread { vm.openEventFromReminder("evt-not-listed") }
        waitText(en.errNoInternet)
        assert(gone(WEDDING))

        BackendStandIn.ensureStarted()
        button(en.tryAgain).performClick()
        waitText(WEDDING)
        waitText(en.statUploaded)
    }

    @Test
    fun eventHomeAndEndSession() {
        signIn()
        openWedding()
        waitText(WEDDING)
        waitText(en.sendPhotos)
        waitText(en.eventHomeActivityEmpty)

        button(en.endSession).performClick()
        waitText(en.endSessionTitle)
        compose.onNode(hasText(en.endSessionConfirm) and hasAnyAncestor(isDialog())).performClick()
        waitText(en.eventsTitle)
        assert(gone(en.uploadingTo))
    }

    @Test
    fun eventHomeShowsTheLogOfSameNamedPhotosRequeuedAtSignIn() {
        // Signed out, two cards' photos with one name wait for a sign-in.
        val uploads = vm.container.uploads
        uploads.setTargetEvent(WEDDING_ID, WEDDING)
        uploads.retryPending()
        send(listOf("IMG_0001.JPG", "IMG_0001.JPG"))
        compose.waitUntil(15_000) { uploads.activity.value.count { it.kind == LogKind.FAILED } == 2 }
        signIn()
        compose.waitUntil(15_000) { BackendStandIn.photos(WEDDING_ID).size == 2 }
        openWedding()
        waitText(" · IMG_0001.JPG", substring = true)
    }

    @Test
    fun galleryShowsUploadsLoadsMoreAndRefreshes() {
        signIn()
        openWedding()
        // One more than a gallery page (60), so the last one comes with the next page.
        upload(61)
        button(en.openGallery).performClick()
        waitText(en.galleryCount(61))
        // A thumbnail fetched from the stand-in and decoded shows under the photo's file name.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithContentDescription("shot-", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        waitText(en.galleryFromThisPhone)

        assertEquals(60, vm.eventGallery.value.photos.size)
        compose.onNode(hasScrollAction()).performScrollToIndex(59)
        compose.waitForIdle()
        compose.waitUntil(15_000) { vm.eventGallery.value.photos.size == 61 }

        upload(1, from = 62)
        button("↻").performClick()
        waitText(en.galleryCount(62))
    }

    @Test
    fun updateNudgeOptionalThenRequired() {
        signIn()
        openWedding()
        // The check the app makes at start is let finish first, so it can't answer last.
        compose.waitUntil(15_000) { vm.container.updates.state.value != AppUpdateState.Checking }

        BackendStandIn.setAppVersion(latest = 3, minimum = 1)
        vm.container.scope.launch { vm.container.updates.check() }
        waitText(en.updateAvailable("1.3"))
        button(en.later).performClick()
        compose.waitUntil(5_000) { gone(en.updateAvailable("1.3")) }

        BackendStandIn.setAppVersion(latest = 4, minimum = 4)
        vm.container.scope.launch { vm.container.updates.check() }
        waitText(en.updateRequired("1.4"))
        // A required update can't be put off.
        assert(gone(en.later))

        // Once version 4 is installed, the app is current.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 4
        vm.container.scope.launch { vm.container.updates.check() }
        compose.waitUntil(15_000) { gone(en.updateRequired("1.4")) }
        assertEquals(AppUpdateState.Current, vm.container.updates.state.value)
    }

    @Test
    fun helpInstallHelpAndOnboardingOpenAndClose() {
        signIn()
        button(en.howToUse).performClick()
        waitText(en.sendLiveTitle)

        button(en.installHelpTitle).performScrollTo().performClick()
        waitText(en.installHelpIntro)
        button(en.doneBtn).performClick()
        waitText(en.sendLiveTitle)

        button(en.obTitle).performScrollTo().performClick()
        waitText(en.obIntro)
        repeat(3) { button(en.nextStep).performClick() }
        // The USB self-check: the test machine has no USB host.
        button(en.obUsbRun).performClick()
        waitText(en.obUsbResultNoHost)
        button(en.doneBtn).performClick()
        waitText(en.eventsTitle)

        button(en.howToUse).performClick()
        waitText(en.sendLiveTitle)
        button(en.doneBtn).performClick()
        waitText(en.eventsTitle)
    }

    @Test
    fun teluguOnTheScreensAfterTheSwitch() {
        val te = AppStrings.TE
        signIn()
        button("తెలుగు").performClick()
        waitText(te.eventsTitle)
        waitText(te.statUploaded)

        compose.onNodeWithText(WEDDING).performClick()
        waitText(te.uploadingTo)
        waitText(te.sendPhotos)
        button(te.openGallery).performScrollTo().performClick()
        waitText(te.galleryTitle)
        button("←").performClick()
        button(te.howToUse).performClick()
        waitText(te.sendLiveTitle)
        button(te.doneBtn).performClick()

        button("English").performClick()
        waitText(en.uploadingTo)
    }

    private companion object {
        const val EMAIL = "photographer@example.com"
        const val PASSWORD = "shoot-2024"
        const val WEDDING = "Asha & Ravi Wedding"
        const val WEDDING_ID = "evt-wedding"
    }
}
