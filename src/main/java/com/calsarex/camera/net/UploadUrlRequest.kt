/*
 * Kotlinx-serializable description of a file for an event: name, content type, size in bytes, and
 * an optional content hash.
 */
package com.calsarex.camera.net

import kotlinx.serialization.Serializable

@Serializable
data class UploadUrlRequest(
    val eventId: String,
    val filename: String,
    val contentType: String,
    val fileSizeBytes: Long,
    val contentHash: String? = null,
)
