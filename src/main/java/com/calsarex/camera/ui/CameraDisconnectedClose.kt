package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsarex.camera.ui.theme.Es

/**
 * Label of the camera-disconnected dialog's close button, drawn in the
 * muted text colour.
 */
internal class CameraDisconnectedClose(
    private val strings: AppStrings,
) {
    /**
     * Reads the same strings.close as the connection-error close label, so both dialogs show
     * identical text.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(strings.close, color = Es.textMuted)
    }
}
