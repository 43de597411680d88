/*
 * Supplies the cancel button label of the connection type sheet as a RowScope composable: muted
 * text from the app strings.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsarex.camera.ui.theme.Es

/* Label of the connection type sheet's cancel button. */
internal class ConnectionTypeSheetCancelLabel(
    private val strings: AppStrings,
) {
    val content: @Composable RowScope.() -> Unit = {
        Text(strings.cancel, color = Es.textMuted)
    }
}
