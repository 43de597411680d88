package com.calsarex.camera

import com.calsarex.camera.capture.CaptureService
import com.calsarex.camera.capture.CaptureServiceLifecycle
import com.calsarex.camera.ftp.FtpServer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/** Starts the capture service whenever the lifecycle decides it should be running. */
internal suspend fun CoroutineScope.syncCaptureService(viewModel: MainViewModel) {
    // Only the run decision is compared, so a state change that keeps it the same never restarts
    // the service. The network flag therefore reflects the state from when running was first
    // decided.
    combine(viewModel.container.browser.status, viewModel.ftp.state) { browser, state ->
        CaptureServiceLifecycle.shouldEnsureRunning(browser, state) to state
    }.distinctUntilChanged { a, b -> a.first == b.first }
        .collect { (shouldRun, state) ->
            if (shouldRun) {
                CaptureService.start(
                    viewModel.getApplication(),
                    // Network transport is in use while the FTP server listens
                    // or the browser talks to the camera over the network.
                    state == FtpServer.State.LISTENING ||
                        viewModel.container.browser.usesNetworkTransport,
                )
            }
        }
}
