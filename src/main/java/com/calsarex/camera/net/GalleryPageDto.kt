package com.calsarex.camera.net

import kotlinx.serialization.Serializable

/** One page of the event gallery. */
@Serializable
data class GalleryPageDto(
    val success: Boolean = true,
    val photos: List<GalleryPhotoDto> = emptyList(),
    val total: Int = 0,
    val processing: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 0,
    /** True when another page exists after this one. */
    val hasMore: Boolean = false
)
