/*
 * A secondary outlined button in the app's gold, with a minimum touch height of 48dp.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.ui.theme.Es

/** The quiet action: gold outline and text on no fill; muted while disabled. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The outline colour is picked here from enabled, because outlinedButtonColors only sets the
    // text colours. Without this the border would stay gold while the text goes muted.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        border = BorderStroke(1.dp, if (enabled) Es.gold else Es.textMuted),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = Es.gold,
            disabledContentColor = Es.textMuted,
        ),
    ) {
        // Every label uses the same semi-bold 15sp text.
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
