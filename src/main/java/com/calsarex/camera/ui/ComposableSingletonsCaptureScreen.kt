/*
 * Keeps two composable lambdas as shared instances: an empty content block and a cancel-import row
 * label.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsarex.camera.R
import com.calsarex.camera.ui.theme.Es

object ComposableSingletonsCaptureScreen {
    /**
     * Emits nothing, for a content slot left blank.
     */
    internal val noContent: @Composable () -> Unit = {
    }

    internal val cancelImportLabel: @Composable (RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.local_import_cancel), color = Es.warning) }
}
