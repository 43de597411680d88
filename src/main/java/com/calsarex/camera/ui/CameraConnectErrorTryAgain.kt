package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsarex.camera.ui.theme.Es

/**
 * Label of the connection-error dialog's "Try Again" button, drawn in
 * gold.
 */
internal class CameraConnectErrorTryAgain(
    private val strings: AppStrings,
) {
    /**
     * Ignores the row scope; strings.tryAgain is read on every invocation.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(strings.tryAgain, color = Es.gold)
    }
}
