/*
 * Confirm button for the OTG hint: on click it records the hint as shown, empties the pending OTG
 * slot, then runs act.
 */
package com.calsarex.camera.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsarex.camera.MainViewModel

internal class OtgHintConfirmButton(
    private val vm: MainViewModel,
    private val act: () -> Unit,
    private val pendingOtgAction: MutableState<(() -> Unit)?>,
    private val s: AppStrings,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { confirmOtgHint(vm, act, pendingOtgAction) }) {
            OtgHintConfirmLabel(s)(this)
        }
    }

}

private fun confirmOtgHint(
    vm: MainViewModel,
    act: () -> Unit,
    state: MutableState<(() -> Unit)?>,
) {
    vm.markOtgHintShown()
    // Clearing the slot before act() runs means that if act stores a new pending action, it is not
    // wiped afterwards.
    state.value = null
    act()
}
