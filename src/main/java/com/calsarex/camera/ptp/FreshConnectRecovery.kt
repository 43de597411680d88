package com.calsarex.camera.ptp

// Persist-all-on-fresh-connect recovery decision.
data class FreshConnectRecovery(
    val confirmedHandles: Set<Long>,
    val pendingConfirmation: LongArray,
    val persistAllAsConfirmed: Boolean,
    val restoredConfirmedSet: Boolean = false,
)
