/*
 * Kotlinx-serializable reply in which every field has a default, so keys missing from the input
 * decode as null, false, or "r2" for the upload source.
 */
package com.calsarex.camera.net

import kotlinx.serialization.Serializable

@Serializable
data class UploadUrlResponse(
    val signedUrl: String? = null,
    val storagePath: String? = null,
    val photoId: String? = null,
    val uploadSource: String = "r2",
    val isDuplicate: Boolean = false,
    val refused: Boolean = false,
    val reason: String? = null,
    val filename: String? = null,
)
