package com.calsarex.camera.ui

/** Outcome of [UsbCheck.run], one value per UsbIssue. */
enum class UsbCheckResult {
    READY,
    NO_HOST_HARDWARE,
    LIKELY_CHARGE_ONLY_OR_OTG_OFF,
    NOTHING_DETECTED,
    WRONG_CAMERA_MODE,
    PERMISSION_DENIED,
    CLAIM_FAILED,
}
