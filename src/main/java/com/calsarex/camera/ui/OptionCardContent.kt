/*
 * Lays out an option card's inner content as a composable lambda built once per instance from
 * fixed texts and an optional visual. The top row holds the emoji beside a text column with the
 * title, an optional tag chip and the body. The visual, if given, sits below that row. Colours
 * come from Es.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.ui.theme.Es

internal class OptionCardContent(
    private val visual: (@Composable () -> Unit)?,
    private val emoji: String,
    private val body: String,
    private val title: String,
    private val tag: String?,
) {
    /**
     * The lambda captures the constructor values, so the card always shows what was passed at
     * construction; changing its texts needs a new instance.
     */
    val content: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(emoji, fontSize = 26.sp)
                Spacer(Modifier.width(14.dp))
                // weight(1f) lets this column take all the width left after the emoji and spacer,
                // so long body text wraps instead of widening the row.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(title, color = Es.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        // A null tag draws neither the chip nor its 8 dp gap, leaving the title
                        // alone in its row.
                        if (tag != null) {
                            Spacer(Modifier.width(8.dp))
                            Box(
                                Modifier.clip(RoundedCornerShape(6.dp)).background(Es.gold.copy(alpha = 0.15f))
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                            ) {
                                Text(tag, color = Es.gold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    Text(body, color = Es.textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
            // Without a visual the card ends at the text row, with no extra 10 dp gap at the
            // bottom.
            if (visual != null) {
                Spacer(Modifier.height(10.dp))
                visual()
            }
        }
    }
}
