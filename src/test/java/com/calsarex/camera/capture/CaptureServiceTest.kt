package com.calsarex.camera.capture

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calsarex.camera.CalsaRexApp
import com.calsarex.camera.MainViewModel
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
    fun ftpWaitingAndCaptureLimitedNoticesFollowTheChosenLanguage() {
        // The app's own language switch; its locale step runs on the main thread, pumped here.
        val switch = thread { runBlocking { LangStore(app).setLang("te") } }
        while (switch.isAlive) shadowOf(Looper.getMainLooper()).idle()
        Notifications.postFtpWaiting(app)
        Notifications.postCaptureLimited(app)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val titles = shadowOf(nm).allNotifications.map { it.extras.getString("android.title") }
        assertTrue(titles.containsAll(listOf(AppStrings.TE.notifFtpWaitingTitle, AppStrings.TE.notifLimitTitle)))
    }
}
