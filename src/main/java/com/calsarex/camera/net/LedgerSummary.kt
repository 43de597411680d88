package com.calsarex.camera.net

/**
 * Aggregate counts of work across all jobs.
 */
data class LedgerSummary(
    val received: Int = 0,
    val queued: Int = 0,
    val uploading: Int = 0,
    val uploaded: Int = 0,
    val failed: Int = 0,
    val skipped: Int = 0,
    val needsAction: Int = 0,
)
