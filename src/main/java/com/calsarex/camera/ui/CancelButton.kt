/*
 * Draws a muted text button that closes the force-sign-out prompt by setting its shared flag to
 * false, with no sign-out.
 */
package com.calsarex.camera.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsarex.camera.ui.theme.Es

@Composable
internal fun CancelButton(showForceSignOut: MutableState<Boolean>, s: AppStrings) {
    TextButton(onClick = { showForceSignOut.value = false }) { Text(s.cancel, color = Es.textMuted) }
}
