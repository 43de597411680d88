/*
 * Draws one tappable event card from an EventDto and this phone's UploadStats for that event, with
 * every label taken from the passed AppStrings. The top row holds the name and, for live events, a
 * live mark. Below it are the date, if there is one, and a row of count cells built by StatCell.
 * The card itself is a GlassCard, and the caller's onClick runs when it is tapped.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.net.EventDto
import com.calsarex.camera.net.UploadStats
import com.calsarex.camera.ui.theme.Es

/**
 * One event in the list: its name and date, a live mark, and this phone's upload counts for it.
 * The whole card is the tap target.
 */
@Composable
fun EventRow(
    dto: EventDto,
    stats: UploadStats,
    s: AppStrings,
    onClick: () -> Unit,
) {
    // The vertical padding sits before clickable in the chain, so the 6dp gap above and below each
    // card takes no taps.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clickable { onClick() },
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank name falls back to the generic live-event text. The weight(1f) gives the
                // name all the width left over, which keeps the live mark at the right edge.
                Text(
                    dto.name.ifBlank { s.liveEventFallback },
                    color = Es.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    modifier = Modifier.weight(1f),
                )
                // Nothing is drawn when the event isn't live, and the name then fills the row.
                if (dto.isLive) Text(s.eventLive, color = Es.success, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // Only the first ten characters of eventDate are shown, so a longer date-time string
            // is cut to its leading part and a shorter one shows whole. A null date leaves no line
            // at all.
            dto.eventDate?.let { Text(it.take(10), color = Es.textMuted, fontSize = 13.sp) }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                StatCell(stats.uploaded, s.statUploaded, Es.success)
                StatCell(stats.stillToSend, s.statToSend, Es.gold)
                // Only shown when something is stuck, so a healthy event stays calm.
                if (stats.needsManual > 0) StatCell(stats.needsManual, s.statNeedsManual, Es.error)
            }
        }
    }
}

/**
 * One count: the number in the caller's colour, with its muted label under it.
 */
@Composable
private fun StatCell(value: Int, label: String, color: Color) {
    Column {
        Text("$value", color = color, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Es.textSecondary, fontSize = 12.sp)
    }
}
