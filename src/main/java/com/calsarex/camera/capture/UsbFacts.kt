package com.calsarex.camera.capture

/**
 * Observed USB-related signals. A null [permissionGranted] means the permission state is
 * not determined.
 */
data class UsbFacts(
    val hostFeature: Boolean,
    val attachedDeviceCount: Int,
    val imagingDeviceFound: Boolean,
    val phoneChargingOverUsb: Boolean,
    val permissionGranted: Boolean?,
    val claimFailed: Boolean,
)
