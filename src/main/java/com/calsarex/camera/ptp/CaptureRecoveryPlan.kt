/*
 * Saved confirmed handles, plus current handles outside them awaiting confirmation.
 */
package com.calsarex.camera.ptp

data class CaptureRecoveryPlan(
    val confirmedHandles: Set<Long>,
    val requiresConfirmation: LongArray,
)
