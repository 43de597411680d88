package com.calsarex.camera.util

import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.math.max

/**
 * Pulls the embedded preview out of a RAW file and keeps it only if it decodes as an image
 * whose longest edge is large enough.
 */
object RawPreview {

    /** The embedded preview of [rawBytes] if it is usable, or null if there isn't one. */
    fun extractUsablePreview(rawBytes: ByteArray, minSize: Int = 1000): ByteArray? =
        extractUsablePreview(rawBytes.inputStream(), minSize)

    /**
     * The embedded preview of [rawInput], preferring a JPEG-compressed one, checked by
     * [usableJpegPreview]. Returns null if the file has no preview or it can't be read.
     */
    fun extractUsablePreview(rawInput: InputStream, minSize: Int = 1000): ByteArray? {
        // Any failure while reading, including errors, yields null rather than propagating.
        val bytes = try {
            val reader = ExifInterface(rawInput)
            if (!reader.hasThumbnail()) return null
            // Compression 6 and 7 mark a JPEG-compressed preview.
            (if (reader.isThumbnailCompressed) reader.thumbnailBytes else null) ?: reader.thumbnailBytes
        } catch (_: Throwable) {
            null
        }
        // Every candidate, whatever its compression, must pass the decode and size check.
        return bytes?.let { usableJpegPreview(it, minSize) }
    }

    /** [preview] if it decodes and its longest edge reaches [minSize]; otherwise null. */
    fun usableJpegPreview(preview: ByteArray, minSize: Int = 1000): ByteArray? =
        runCatching {
            // Only dimensions are read; no pixel memory is allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(preview, 0, preview.size, bounds)
            // outWidth stays non-positive when decoding fails. With minSize 1000, a 1600×900
            // preview is kept and 800×600 is dropped.
            if (bounds.outWidth <= 0 || max(bounds.outWidth, bounds.outHeight) < minSize) null
            else preview
        }.getOrNull()
}
