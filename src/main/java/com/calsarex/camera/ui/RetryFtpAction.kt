package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel

/** Retries the FTP connection through [retryFtp]. */
internal class RetryFtpAction(
    private val vm: MainViewModel,
    private val onToggleFtp: (Boolean) -> Unit,
) : () -> Unit {
    /**
     * Both captured values are passed straight to retryFtp; no logic of its own.
     */
    override fun invoke() = retryFtp(vm, onToggleFtp)
}
