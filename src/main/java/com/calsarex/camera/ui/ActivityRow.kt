/*
 * Draws one activity-log entry as a row: the entry's kind is mapped through level() to a theme
 * colour for the dot, the kind's label and optional file name and detail fill a text column, and
 * the entry's timestamp is formatted on the right.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.net.LogEntry
import com.calsarex.camera.net.LogLevel
import com.calsarex.camera.net.level
import com.calsarex.camera.ui.theme.Es
import java.text.DateFormat
import java.util.Date

/** One activity-log line: a dot in the entry's level colour, what happened, to which file, when. */
@Composable
internal fun ActivityRow(entry: LogEntry, s: AppStrings) {
    // The when has no else branch, so it covers every LogLevel value; a level added to LogLevel
    // will not compile here until it is given a colour.
    val color = when (entry.kind.level()) {
        LogLevel.SUCCESS -> Es.success
        LogLevel.ERROR -> Es.error
        LogLevel.WARNING -> Es.warning
        LogLevel.INFO -> Es.textMuted
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns to the top, so the 6 dp top padding lowers the 8 dp dot to sit about
        // level with the first text line.
        Box(Modifier.padding(top = 6.dp).size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The title is the kind's label, with " · " and the file name appended only when
            // filename is non-null; maxLines = 1 keeps a long name from wrapping.
            Text(
                s.logKindLabel(entry.kind) + (entry.filename?.let { " · $it" } ?: ""),
                color = Es.textPrimary,
                fontSize = 14.sp,
                maxLines = 1,
            )
            entry.detail?.let { Text(it, color = Es.textSecondary, fontSize = 12.sp, lineHeight = 16.sp) }
        }
        // tsMillis is read as epoch milliseconds and shown in the default locale's short time
        // style, so no date is shown.
        Text(
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(entry.tsMillis)),
            color = Es.textMuted,
            fontSize = 12.sp,
        )
    }
}
