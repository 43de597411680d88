package com.calsarex.camera.capture

/**
 * Pure and [android.hardware.usb]-free, so it is unit-testable.
 */
object UsbDiagnosis {
    fun diagnose(f: UsbFacts): UsbIssue =
        when {
            // The first matching case wins, so missing host hardware or a failed claim outranks
            // any permission problem.
            !f.hostFeature -> UsbIssue.NO_HOST_HARDWARE
            f.claimFailed -> UsbIssue.CLAIM_FAILED
            f.imagingDeviceFound && f.permissionGranted == false -> UsbIssue.PERMISSION_DENIED
            f.imagingDeviceFound -> UsbIssue.READY
            // Something is attached but no imaging interface is exposed.
            f.attachedDeviceCount > 0 -> UsbIssue.WRONG_CAMERA_MODE
            f.phoneChargingOverUsb -> UsbIssue.LIKELY_CHARGE_ONLY_OR_OTG_OFF
            else -> UsbIssue.NOTHING_DETECTED
        }
}
