package com.calsarex.camera.capture

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calsarex.camera.CalsaRexApp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ptp.CameraBrowser
import com.calsarex.camera.waitFor
import com.calsarex.camera.ui.AppStrings
import com.calsarex.camera.util.LangStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.camera.CameraStandIn
import stubs.camera.SamplePhotos
import stubs.camera.ShadowCameraUsbConnection
import stubs.camera.ShadowCameraUsbManager
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CaptureServiceTest {
    private val app = ApplicationProvider.getApplicationContext<CalsaRexApp>()

    @Test
    fun enablingFtpRunsTheServiceInTheForegroundUntilCaptureIsIdle() {
        val vm = MainViewModel(app)
        vm.enableFtp(app)
        val start = shadowOf(app).nextStartedService
        assertEquals(CaptureService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(CaptureService::class.java, start).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        vm.disableFtp()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    @Config(shadows = [ShadowCameraUsbManager::class, ShadowCameraUsbConnection::class])
    fun aStartWhileACameraIsLiveKeepsTheConnectedDeviceType() {
        val card = Files.createTempDirectory("card").toFile()
        SamplePhotos.write(File(card, "DSC_0001.JPG"), 0x203040)
        val camera = CameraStandIn(card).apply { plugInUsb() }
        val vm = MainViewModel(app)
        vm.browseUsb(app)
        val service = Robolectric.buildService(CaptureService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor("the card") { vm.browser.status.value == CameraBrowser.Status.READY }
        // The app starts the service again once the camera is live, as it does on its next start.
        service.startCommand(0, 2)
        assertEquals(CaptureForegroundType.CONNECTED_DEVICE, service.get().foregroundServiceType)
        vm.closeBrowser()
        camera.close()
    }

    @Test
    fun ftpWaitingAndCaptureLimitedNoticesFollowTheChosenLanguage() {
        // The app's start caches the stored language; a switch made while it reads would be overwritten.
        waitFor("the stored language") { app.getSharedPreferences("lang_bootstrap", Context.MODE_PRIVATE).contains("lang") }
        // The app's own language switch; its locale step runs on the main thread, pumped here.
        val switch = thread { runBlocking { LangStore(app).setLang("te") } }
        while (switch.isAlive) shadowOf(Looper.getMainLooper()).idle()
        // A start step that read the language just before the switch can still cache English after
        // it, until the locale collector puts the chosen one back; so the notices are posted again
        // until they show it.
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitFor("the Telugu notices") {
            Notifications.postFtpWaiting(app)
            Notifications.postCaptureLimited(app)
            val titles = shadowOf(nm).allNotifications.map { it.extras.getString("android.title") }
            titles.containsAll(listOf(AppStrings.TE.notifFtpWaitingTitle, AppStrings.TE.notifLimitTitle))
        }
    }
}
