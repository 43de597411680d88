package com.calsarex.camera.ui

import android.util.Log
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import com.calsarex.camera.util.Thumbnails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Gallery images fetched by URL (a photo's thumbUrl or fullUrl) and decoded, kept in memory so a
 * grid scrolled back and forth doesn't fetch them again. Thumbnails are decoded small; full images
 * at screen size.
 */
object GalleryImageCache {
    private const val TAG = "GalleryImageCache"
    private const val THUMB_PX = 256
    private const val FULL_PX = 2048

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Bounded by decoded bytes (RGB_565, two per pixel), 32 MiB. */
    private val cache = object : LruCache<String, ImageBitmap>(32 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 2
    }

    /** The decoded image, or null when it can't be fetched or decoded. */
    suspend fun load(url: String, full: Boolean): ImageBitmap? {
        val key = (if (full) "full:" else "thumb:") + url
        cache.get(key)?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching {
                http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    Thumbnails.fromBytes(resp.body?.bytes() ?: ByteArray(0), if (full) FULL_PX else THUMB_PX)
                }
            }.onFailure {
                Log.w(TAG, "gallery image not loaded (${it.javaClass.simpleName})")
            }.getOrNull()?.also { cache.put(key, it) }
        }
    }
}
