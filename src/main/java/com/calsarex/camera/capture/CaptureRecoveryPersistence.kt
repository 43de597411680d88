package com.calsarex.camera.capture

/** Where the camera browser keeps what it needs to resume a camera after a restart. */
interface CaptureRecoveryPersistence {
    suspend fun loadCaptureRecovery(): CaptureRecoverySnapshot?
    suspend fun saveCaptureRecovery(snapshot: CaptureRecoverySnapshot)
}
