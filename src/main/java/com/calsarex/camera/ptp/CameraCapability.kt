package com.calsarex.camera.ptp

/**
 * Per-brand behavior flags and notes for a camera body.
 */
data class CameraCapability(
    val brand: CameraBrand,
    val displayName: String,
    val usbVendorIds: Set<Int>,
    /** Whether the Canon EOS vendor enable is run for this body. */
    val needsCanonEnable: Boolean,
    /** Whether the Sony PC Remote enable sequence is run for this body. */
    val needsSonyEnable: Boolean,
    /** False = treat PTP events as a hint and diff-poll regardless. */
    val reliableEvents: Boolean,
    /** Whether Canon's EOS event stream is used. */
    val canonEventStream: Boolean = false,
    /** Free-text notes on the brand's behavior. */
    val notes: String,
)
