/*
 * Runs one crash through the whole report flow under Robolectric. CrashReporter.install wraps the
 * default handler, which is then called directly. notifyIfPresent must post one notification on
 * the "calsarex_crash" channel that opens CrashReportActivity. In the launched activity, Share
 * must offer the saved report through the app's content provider, and Discard must finish the
 * activity and delete the file.
 */
package com.calsarex.camera.util

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    /**
     * An empty compose rule starts no activity of its own, so ActivityScenario launches the
     * activity below and the rule only finds its nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun crashIsSavedNotifiedSharedAndDiscarded() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The handler installed before ours ends the process on a phone; here it does nothing.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CrashReporter.install(app)
        // Calling the handler directly keeps the crash on this thread and synchronous, so the
        // report is written before notifyIfPresent runs; the !! fails the test if install left no
        // default handler.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        CrashReporter.notifyIfPresent(app)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single fails unless exactly one notification uses this channel, so a duplicate notice
        // also fails.
        val notice = shadowOf(nm).allNotifications.single { it.channelId == "calsarex_crash" }
        // The content intent is a PendingIntent; the shadow exposes the Intent it wraps.
        assertEquals(
            CrashReportActivity::class.java.name,
            shadowOf(notice.contentIntent).savedIntent.component!!.className,
        )

        ActivityScenario.launch(CrashReportActivity::class.java).use { scenario ->
            compose.onNodeWithText("java.lang.IllegalStateException", substring = true).assertExists()
            compose.onNodeWithText("Share").performClick()
            // This is null if Share started nothing, which makes the next line fail.
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The untyped getParcelableExtra overload is deprecated since API 33.
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            @Suppress("DEPRECATION")
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("com.calsarex.camera.crash-files", uri.authority)
            // The provider serves the saved report under that address.
            app.contentResolver.query(uri, null, null, null, null)!!.use { row ->
                assertTrue(row.moveToFirst())
                assertEquals("latest-crash.txt", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
                // SIZE must equal the report file's length on disk.
                assertEquals(CrashReporter.reportFile(app).length(), row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)))
            }

            compose.onNodeWithText("Discard").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        // This is checked after use has closed the scenario.
        assertFalse(CrashReporter.reportFile(app).exists())
    }
}
