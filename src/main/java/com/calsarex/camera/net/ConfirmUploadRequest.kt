/*
 * Serializable request body describing one uploaded photo file; the upload source and content hash
 * can be left at their defaults.
 */
package com.calsarex.camera.net

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmUploadRequest(
    val eventId: String,
    val storagePath: String,
    val photoId: String,
    val originalFilename: String,
    val fileSizeBytes: Long,
    val uploadSource: String = "r2",
    val contentHash: String? = null,
)
