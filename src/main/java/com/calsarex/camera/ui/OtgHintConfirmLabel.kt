package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.calsarex.camera.ui.theme.Es

/**
 * Label of the OTG hint's confirm button, in gold beside the muted cancel label.
 */
internal class OtgHintConfirmLabel(private val s: AppStrings) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(s.otgHintConfirm, color = Es.gold, fontWeight = FontWeight.Bold)
    }
}
