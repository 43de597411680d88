package com.calsarex.camera.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.calsarex.camera.MainViewModel

/**
 * Fills the Wi-Fi IP field from the discovered candidates, only while the field is
 * still blank, so a typed value is never overwritten.
 */
private class FillWifiIpCoroutine(
    private val wifiIp: MutableState<String>,
    private val wifiDiscovery: State<MainViewModel.WifiDiscoveryUi>,
) {
    suspend fun execute() {
        // A whitespace-only value counts as blank and will be replaced.
        if (wifiIp.value.isBlank()) {
            // A null result leaves the field unchanged.
            wifiDiscovery.value.candidates.firstOrNull()?.let {
                wifiIp.value = it
            }
        }
    }
}
