/*
 * Models one gallery photo for kotlinx.serialization; only id is required, and a missing status
 * decodes as "pending".
 */
package com.calsarex.camera.net

import kotlinx.serialization.Serializable

@Serializable
data class GalleryPhotoDto(
    val id: String,
    val filename: String = "",
    val status: String = "pending",
    val uploadedAt: String? = null,
    val thumbUrl: String? = null,
    val fullUrl: String? = null,
    val contentHash: String? = null,
)
