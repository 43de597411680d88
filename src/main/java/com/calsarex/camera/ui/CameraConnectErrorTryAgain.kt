package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.calsarex.camera.ui.theme.Es

/**
 * Label of the connection-error dialog's "Try Again" button, drawn in
 * gold.
 */
internal class CameraConnectErrorTryAgain(
    private val strings: AppStrings,
) : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Ignores the row scope and both Compose arguments; strings.tryAgain is read on every
     * invocation.
     */
    @Composable
    override fun invoke(p1: RowScope, p2: Composer, p3: Int) {
        Text(strings.tryAgain, color = Es.gold)
    }

}
