package com.calsarex.camera.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Decode a captured JPEG, EXIF-rotate it upright, downscale it to [maxSide], and
 * re-encode. If anything fails, or the result is not smaller, returns the
 * original bytes.
 *
 * EXIF orientation is READ from the original bytes and the pixels are rotated to
 * upright before re-encoding, because the re-encoded JPEG carries no orientation
 * tag.
 */
object ImageCompress {

    /**
     * @param orientationOverride the EXIF orientation already read from the
     * original image. When null, the orientation is read in place from the bytes.
     */
    fun toJpeg(
        bytes: ByteArray,
        maxSide: Int = 3000,
        quality: Int = 85,
        orientationOverride: Int? = null,
    ): ByteArray = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0) return bytes
        var sample = 1
        // Doubles while half the long side still reaches maxSide, so the decode never drops below
        // maxSide. For example, 8000 px with maxSide 3000 gives sample 2, decoding to 4000, then
        // scaleDown reaches 3000.
        while (bounds.outWidth.coerceAtLeast(bounds.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val sourceBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return bytes
        val resized = scaleDown(sourceBitmap, maxSide)
        val upright = applyTransform(resized, transformFor(orientationOverride ?: orientationOf(bytes)))
        val output = ByteArrayOutputStream()
        upright.compress(
            Bitmap.CompressFormat.JPEG,
            quality.coerceIn(1, 100),
            output,
        )
        // The create calls can return their input unchanged, so only distinct bitmaps are recycled
        // to avoid double recycling.
        if (upright != resized) upright.recycle()
        if (resized != sourceBitmap) resized.recycle()
        sourceBitmap.recycle()
        val result = output.toByteArray()
        // An empty or larger encode keeps the original bytes, EXIF included.
        result.takeIf { it.isNotEmpty() && it.size < bytes.size } ?: bytes
    }.getOrDefault(bytes)

    /** The pixel rotation + mirror needed to bring an EXIF orientation to upright. */
    data class Transform(val rotationDegrees: Int, val mirrored: Boolean) {
        val isIdentity: Boolean get() = rotationDegrees == 0 && !mirrored

        // A 90°/270° rotation transposes width and height, so the bounds swap.
        val swapsAxes: Boolean get() = rotationDegrees == 90 || rotationDegrees == 270
    }

    /** The transform that makes a photo with this EXIF orientation upright. */
    fun transformFor(orientation: Int): Transform = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> Transform(90, mirrored = false)
        ExifInterface.ORIENTATION_ROTATE_180 -> Transform(180, mirrored = false)
        ExifInterface.ORIENTATION_ROTATE_270 -> Transform(270, mirrored = false)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Transform(0, mirrored = true)
        // Vertical flip equals a 180° rotation plus a horizontal mirror.
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> Transform(180, mirrored = true)
        ExifInterface.ORIENTATION_TRANSPOSE -> Transform(90, mirrored = true)
        ExifInterface.ORIENTATION_TRANSVERSE -> Transform(270, mirrored = true)
        else -> Transform(0, mirrored = false)
    }

    /** The EXIF orientation tag of this image, defaulting to upright. */
    fun orientationOf(bytes: ByteArray): Int = runCatching {
        val exif = ExifInterface(ByteArrayInputStream(bytes))
        exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    private fun applyTransform(source: Bitmap, transform: Transform): Bitmap {
        if (transform.isIdentity) return source
        val matrix = Matrix().apply {
            setRotate(transform.rotationDegrees.toFloat())
            // Rotation is applied first, then the mirror; transformFor's pairs rely on that order.
            if (transform.mirrored) postScale(-1f, 1f)
        }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun scaleDown(source: Bitmap, maxSide: Int): Bitmap {
        val largest = maxOf(source.width, source.height)
        if (largest <= maxSide) return source
        val scale = maxSide.toFloat() / largest
        // A floor of 1 stops thin images reaching zero: 6000x1 at maxSide 3000 scales to 3000x0,
        // kept as 3000x1.
        val targetW = (source.width * scale).toInt().coerceAtLeast(1)
        val targetH = (source.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, targetW, targetH, true)
    }
}
