/*
 * Shows a saved crash report on a full screen with share and discard actions, or closes at once
 * when no report can be read. onCreate reads the report file once before any UI is set. It then
 * picks the "te" or default strings from LangStore.cached and composes a column with the title,
 * the two buttons and the report text. Discard removes the report and closes the screen; share
 * leaves it open.
 */
package com.calsarex.camera.util

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsarex.camera.R
import com.calsarex.camera.ui.theme.CalsaRexTheme

/**
 * Opened from the crash notification: shows the saved report and lets the photographer share
 * it ([CrashReporter.share]) or throw it away ([CrashReporter.discard]).
 */
class CrashReportActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // runCatching turns any read failure, a missing file included, into null, which the check
        // below handles.
        val report = runCatching { CrashReporter.reportFile(this).readText() }.getOrNull()
        // Nothing left to show, e.g. the report was discarded before the notification was tapped.
        if (report == null) {
            finish()
            return
        }
        // Read once here, so a change of language while this screen is open does not switch its
        // strings.
        val te = LangStore.cached == "te"
        setContent {
            CalsaRexTheme {
                Column(Modifier.fillMaxSize().padding(16.dp)) {
                    Text(getString(if (te) R.string.crash_title_te else R.string.crash_title))
                    Row(Modifier.padding(vertical = 12.dp)) {
                        // Share leaves the activity open, so the report can still be discarded
                        // afterwards.
                        Button(onClick = { CrashReporter.share(this@CrashReportActivity) }) {
                            Text(getString(if (te) R.string.crash_share_te else R.string.crash_share))
                        }
                        Spacer(Modifier.width(12.dp))
                        // Discard runs before finish, so the report is gone by the time the screen
                        // closes.
                        OutlinedButton(onClick = {
                            CrashReporter.discard(this@CrashReportActivity)
                            finish()
                        }) {
                            Text(getString(if (te) R.string.crash_discard_te else R.string.crash_discard))
                        }
                    }
                    // Only the report scrolls, so the title and buttons stay in view above a long
                    // report.
                    Text(report, Modifier.verticalScroll(rememberScrollState()))
                }
            }
        }
    }
}
