/*
 * Shows the AppStrings sign-out text in the theme's muted color inside a Row.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsarex.camera.ui.theme.Es

@Composable
internal fun RowScope.MenuSignOutLabel(s: AppStrings) {
    Text(s.signOut, color = Es.textMuted)
}
