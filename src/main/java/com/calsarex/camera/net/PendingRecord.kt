package com.calsarex.camera.net

import kotlinx.serialization.Serializable

/**
 * A persisted record for an on-device object awaiting or past upload.
 */
@Serializable
data class PendingRecord(
    val id: String,
    val eventId: String,
    val filename: String,
    val contentType: String,
    val sizeBytes: Long,
    val source: String,
    val state: String,
    val createdAt: Long,
    /** Object handle on the camera for objects read over USB. */
    val usbObjectHandle: Long? = null,
    /** Human-readable reason for the current state. */
    val reason: String? = null,
    /** Machine-readable reason code. */
    val reasonCode: String? = null,
    /** Content hash once computed. */
    val contentHash: String? = null,
)
