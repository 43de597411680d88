package com.calsarex.camera.ptp

/** Parsed PTP ObjectInfo dataset. */
data class PtpObjectInfo(
    val format: Int,
    val compressedSize: Long,
    val filename: String,
    val captureDate: String? = null, // CaptureDate string from ObjectInfo when present
)
