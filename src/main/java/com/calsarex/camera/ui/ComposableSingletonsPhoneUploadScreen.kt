/*
 * Holds one shared composable row label showing the cancel-import string resource.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsarex.camera.R
import com.calsarex.camera.ui.theme.Es

object ComposableSingletonsPhoneUploadScreen {
    /**
     * Matches the capture screen's cancelImportLabel except for its fixed 15 sp font size.
     */
    internal val cancelImportLabel: @Composable (RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.local_import_cancel), color = Es.warning, fontSize = 15.sp) }
}
