package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel

/** Starts a Wi-Fi camera discovery on the view model. */
private class DiscoverWifiCoroutine(
    private val vm: MainViewModel,
) {
    suspend fun execute() {
        // Suspends for as long as the view model's discovery call runs.
        vm.discoverWifiCameras()
    }
}
