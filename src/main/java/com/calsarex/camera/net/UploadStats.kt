package com.calsarex.camera.net

/** Aggregated upload counters. */
data class UploadStats(
    val received: Int = 0,
    val queued: Int = 0,
    val uploaded: Int = 0,
    val failed: Int = 0,
    val inFlight: Int = 0,
    val skipped: Int = 0,
    val needsManual: Int = 0,
    val buffered: Int = 0,
    val serverLanded: Int = 0,
    val serverProcessing: Int = 0,
    /** Buffer usage as a percentage. */
    val bufferUsagePct: Int = 0,
) {
    /** Photos still kept locally: buffered plus those flagged needsManual. */
    val localPhotos: Int get() = buffered + needsManual

    // Queued plus buffered photos minus those in flight, never below zero.
    val stillToSend: Int get() = (queued + buffered - inFlight).coerceAtLeast(0)

    /** True while anything is queued, in flight, buffered or failed. */
    val pendingWork: Boolean
        get() = queued > 0 || inFlight > 0 || buffered > 0 || failed > 0
}
