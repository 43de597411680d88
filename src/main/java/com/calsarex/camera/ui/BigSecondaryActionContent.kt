/*
 * Draws a full-width action row with a large emoji, a bold title over a smaller subtitle, and a
 * gold chevron at the end. Calling the instance composes the row from the three strings given at
 * construction. It only draws content and handles no clicks itself.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.ui.theme.Es

internal class BigSecondaryActionContent(
    private val emoji: String,
    private val title: String,
    private val subtitle: String,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 68.dp)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = emoji,
                fontSize = 24.sp,
                modifier = Modifier.clearAndSetSemantics { },
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the width left after the emoji, spacer and
            // chevron, which pushes the chevron to the end edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = Es.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = subtitle,
                    color = Es.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
            // Unlike the emoji, the chevron keeps its semantics, so screen readers may announce
            // it.
            Text(
                text = "›",
                color = Es.gold,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
