/*
 * Draws the cancel string from AppStrings in the muted theme color, used as a label inside a
 * button's RowScope content.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsarex.camera.ui.theme.Es

internal class CancelButtonLabel(private val s: AppStrings) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(s.cancel, color = Es.textMuted)
    }

}
