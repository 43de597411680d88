/*
 * Cancel button for the OTG hint: clicking sets the pending OTG action slot to null, so the stored
 * action is dropped without being called.
 */
package com.calsarex.camera.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OtgHintCancelButton(
    private val pendingOtgAction: MutableState<(() -> Unit)?>,
    private val s: AppStrings,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { clearPendingOtgAction(pendingOtgAction) }) {
            CancelButtonLabel(s)(this)
        }
    }

}

private fun clearPendingOtgAction(state: MutableState<(() -> Unit)?>) {
    state.value = null
}
