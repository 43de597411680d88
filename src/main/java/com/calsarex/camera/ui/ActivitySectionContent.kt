/*
 * Shows the activity log either as a muted placeholder when the list is empty or as a
 * height-capped scrolling list with one ActivityRow per entry. Calling the instance composes it,
 * and the companion fills the lazy list and builds each row's key.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.net.LogEntry
import com.calsarex.camera.ui.theme.Es

internal class ActivitySectionContent(
    private val activity: List<LogEntry>,
    private val s: AppStrings,
) {
    @Composable
    operator fun invoke() {
        if (activity.isEmpty()) {
            Text(
                text = s.eventHomeActivityEmpty,
                modifier = Modifier.padding(16.dp),
                color = Es.textMuted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        } else {
            // Height is capped at 260 dp, so a long log scrolls inside the list instead of
            // stretching the section.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 260.dp)
                    .padding(vertical = 6.dp),
            ) {
                activityItems(activity = activity, s = s, scope = this)
            }
        }
    }

    private companion object {
        fun activityItems(
            activity: List<LogEntry>,
            s: AppStrings,
            scope: LazyListScope,
        ) {
            scope.items(
                count = activity.size,
                key = { idx -> activityKey(activity[idx]) },
                contentType = { null },
            ) { idx ->
                ActivityRow(entry = activity[idx], s = s)
            }
        }

        // Item key made of timestamp, kind and file name.
        fun activityKey(entry: LogEntry): String {
            // Entries must differ in at least one of these three fields, because a lazy list
            // requires every key to be unique.
            return entry.tsMillis.toString() + ":" + entry.kind + ":" + entry.filename
        }
    }
}
