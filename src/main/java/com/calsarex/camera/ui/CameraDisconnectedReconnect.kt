package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsarex.camera.ui.theme.Es

/**
 * Label of the camera-disconnected dialog's reconnect button, drawn in
 * gold via [AppStrings.reconnect].
 */
internal class CameraDisconnectedReconnect(
    private val strings: AppStrings,
) {
    /**
     * Gold matches the connection-error dialog's Try Again label; the row scope argument is never
     * read.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(strings.reconnect, color = Es.gold)
    }
}
