/*
 * Writes each emitted Boolean into the view model's USB tether flag, replacing the previous value.
 */
package com.calsarex.camera

import kotlinx.coroutines.flow.FlowCollector

internal class UsbTetherFlowCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._usbTetherProven.value = value
    }
}
