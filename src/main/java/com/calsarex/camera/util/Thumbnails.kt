/*
 * Turns encoded image bytes into a small Compose ImageBitmap in two decode passes. The first pass
 * reads only the dimensions, and the second decodes the pixels at a power-of-two downscale. Any
 * failure yields null.
 */
package com.calsarex.camera.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodes a thumbnail bitmap from raw image bytes with a sample size that targets
 * approximately [maxSize] px on the longest side.
 */
object Thumbnails {

    fun fromBytes(bytes: ByteArray, maxSize: Int = 256): ImageBitmap? {
        return try {
            // This pass allocates no pixels. outWidth stays non-positive when the bytes cannot be
            // decoded.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val w = bounds.outWidth
            if (w <= 0) return null

            var sample = 1
            val longest = maxOf(w, bounds.outHeight)
            // For a longest side of 4000 and maxSize 256, the quotients are 2000, 1000, 500 and
            // then 250, so sample stops at 8 and the result is about 500 px.
            while (longest / (sample * 2) >= maxSize) {
                sample *= 2
            }

            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                // RGB_565 uses half the memory of ARGB_8888 but drops alpha.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
        } catch (_: Throwable) {
            null
        }
    }
}
