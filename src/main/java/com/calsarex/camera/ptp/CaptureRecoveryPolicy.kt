/*
 * Decides, on connecting, which card handles count as already confirmed by comparing the saved
 * snapshot's camera identity with the current one. plan splits the current handles into the saved
 * confirmed set and the rest, and decideFreshConnect uses that split only when the identity is
 * SAME; otherwise it treats every current handle as confirmed.
 */
package com.calsarex.camera.ptp

import com.calsarex.camera.capture.CaptureRecoverySnapshot

object CaptureRecoveryPolicy {
    fun decideFreshConnect(
        persisted: CaptureRecoverySnapshot?,
        identity: CameraIdentity?,
        currentHandles: LongArray,
    ): FreshConnectRecovery {
        val comparison = persisted?.identity?.compareToPrevious(identity)
        if (comparison == CameraIdentity.Comparison.SAME) {
            plan(persisted, identity, currentHandles)?.let { recoveryPlan ->
                return FreshConnectRecovery(
                    confirmedHandles = recoveryPlan.confirmedHandles,
                    pendingConfirmation = recoveryPlan.requiresConfirmation,
                    persistAllAsConfirmed = false,
                    restoredConfirmedSet = true,
                )
            }
        }
        return FreshConnectRecovery(
            confirmedHandles = currentHandles.toSet(),
            pendingConfirmation = LongArray(0),
            persistAllAsConfirmed = comparison != CameraIdentity.Comparison.UNCERTAIN,
            restoredConfirmedSet = false,
        )
    }

    fun plan(
        persisted: CaptureRecoverySnapshot?,
        identity: CameraIdentity?,
        currentHandles: LongArray,
    ): CaptureRecoveryPlan? {
        if (persisted == null) return null
        if (persisted.identity.compareToPrevious(identity) == CameraIdentity.Comparison.DIFFERENT) return null
        val confirmed = persisted.confirmedHandles.toSet()
        return CaptureRecoveryPlan(
            confirmedHandles = confirmed,
            requiresConfirmation = currentHandles.filterNot(confirmed::contains).toLongArray(),
        )
    }
}
