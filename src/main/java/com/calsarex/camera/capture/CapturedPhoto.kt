package com.calsarex.camera.capture

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.ImageBitmap

/** A photo received from a capture source. */
@Immutable
data class CapturedPhoto(
    val id: String,
    val filename: String,
    val contentType: String,
    val sizeBytes: Long,
    val source: Source,
    val receivedAt: Long = System.currentTimeMillis(),
    val stage: UploadStage = UploadStage.QUEUED,
    /** 0f..1f upload progress. */
    val progress: Float = 0f,
    /** Thumbnail, if any. */
    val thumb: ImageBitmap? = null,
    val error: String? = null,
) {
    /**
     * Every photo carries exactly one source, since the field has no default.
     */
    enum class Source { USB, FTP, WIFI, GALLERY }
}
