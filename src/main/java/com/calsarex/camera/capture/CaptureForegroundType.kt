package com.calsarex.camera.capture

/**
 * The foreground-service type for the capture pipeline. The service starts with
 * no type for upload-only work and is promoted to `connectedDevice` for ingest.
 *
 * The numeric values mirror `ServiceInfo.FOREGROUND_SERVICE_TYPE_*`.
 */
object CaptureForegroundType {
    const val NONE = 0
    /**
     * These bits must match the platform constants: DATA_SYNC is 1 and CONNECTED_DEVICE is 1 shl
     * 4, that is 16.
     */
    val DATA_SYNC = 1 shl 0
    val CONNECTED_DEVICE = 1 shl 4

    /** Idle service type: deliberately empty. */
    fun forUploadOnly(): Int = NONE

    /** Type installed when ingest starts. */
    fun forIngestStart(): Int = CONNECTED_DEVICE

    fun includesDataSync(type: Int): Boolean = (type and DATA_SYNC) != 0

    /**
     * Result of handling a foreground-service timeout:
     * - [CONTINUED_AS_CONNECTED_DEVICE]: re-promotion to `connectedDevice` succeeded.
     * - [STOOD_DOWN]: no re-promotion was attempted, or it failed.
     */
    enum class TimeoutOutcome { CONTINUED_AS_CONNECTED_DEVICE, STOOD_DOWN }

    /**
     * Whether a timeout should attempt a re-promotion to `connectedDevice`: only
     * when the device is still valid and the current type does not already
     * include `connectedDevice`.
     */
    fun shouldRepromoteAsConnectedDevice(foregroundType: Int, deviceStillValid: Boolean): Boolean =
        deviceStillValid && (foregroundType and CONNECTED_DEVICE) == 0

    /**
     * Handles a timeout: when re-promotion is allowed, calls [repromote] and
     * continues as `connectedDevice` unless it failed; otherwise stands down.
     */
    fun resolveTimeout(
        foregroundType: Int,
        deviceStillValid: Boolean,
        repromote: () -> Result<Unit>,
    ): TimeoutOutcome {
        // A type that already has the connectedDevice bit, such as 16 or 17, stands down rather
        // than re-promoting.
        if (!shouldRepromoteAsConnectedDevice(foregroundType, deviceStillValid)) {
            return TimeoutOutcome.STOOD_DOWN
        }
        return when {
            // repromote runs at most once per timeout and only after the guard passes; a failure
            // Result stands down.
            repromote().isFailure -> TimeoutOutcome.STOOD_DOWN
            else -> TimeoutOutcome.CONTINUED_AS_CONNECTED_DEVICE
        }
    }
}
