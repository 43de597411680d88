package com.calsarex.camera.util

import android.net.Uri

/**
 * Metadata for a locally ingested image file. File bytes are not part of it.
 */
data class LocalImageMeta(
    val uri: Uri,
    val filename: String,
    val mime: String?,
    val sizeBytes: Long,
)
