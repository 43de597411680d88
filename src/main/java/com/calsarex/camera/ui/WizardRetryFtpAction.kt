package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel

/** Second caller of [retryFtp] in the wizard. */
private class WizardRetryFtpAction(
    private val vm: MainViewModel,
    private val onToggleFtp: (Boolean) -> Unit,
) : () -> Unit {
    /**
     * Same as RetryFtpAction's invoke; both pass the same two values to retryFtp.
     */
    override fun invoke() = retryFtp(vm, onToggleFtp)
}
