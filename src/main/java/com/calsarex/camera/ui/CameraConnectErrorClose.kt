package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsarex.camera.ui.theme.Es

/**
 * Label of the connection-error dialog's close button, drawn in the
 * muted text colour.
 */
internal class CameraConnectErrorClose(
    private val strings: AppStrings,
) {
    /**
     * Same shape as the Try Again label; only the string and muted colour differ.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(strings.close, color = Es.textMuted)
    }
}
