/*
 * Calls the view model's USB-attach handler with the application context on every emission.
 */
package com.calsarex.camera

import kotlinx.coroutines.flow.FlowCollector

internal class UsbAttachFlowCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.onUsbAttached(viewModel.getApplication())
    }
}
