package com.calsarex.camera.capture

/** Outcome of [UsbDiagnosis.diagnose]: READY or the first problem found. */
enum class UsbIssue {
    READY, NO_HOST_HARDWARE, LIKELY_CHARGE_ONLY_OR_OTG_OFF, NOTHING_DETECTED, WRONG_CAMERA_MODE,
    PERMISSION_DENIED, CLAIM_FAILED,
}
