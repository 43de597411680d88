package com.calsarex.camera.capture

import com.calsarex.camera.ptp.CameraIdentity

/**
 * What a recovery probe learns about a camera that is already enrolled.
 * [confirmedHandles] are the PTP object handles already confirmed.
 */
data class CaptureRecoverySnapshot(
    val identity: CameraIdentity,
    val confirmedHandles: List<Long>,
)
