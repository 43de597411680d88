/*
 * Saves image bytes or a stream into the shared Pictures collection through MediaStore and reports
 * the outcome as a Boolean instead of throwing. saveImage wraps a byte array as a stream with its
 * exact size. saveImageStream inserts a row, copies the data, checks the byte count, and then
 * clears the pending flag. Any failure after the insert deletes the row and returns false.
 */
package com.calsarex.camera.util

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream

object MediaSaver {
    private const val TAG = "MediaSaver"
    private const val COPY_BUFFER_BYTES = 64 * 1024

    fun saveImage(
        context: Context,
        filename: String,
        mime: String,
        bytes: ByteArray,
    ): Boolean {
        // Passing the array size makes the length check strict for byte-array saves.
        return saveImageStream(context, filename, mime, bytes.inputStream(), bytes.size.toLong())
    }

    fun saveImageStream(
        context: Context,
        filename: String,
        mime: String,
        input: InputStream,
        expectedBytes: Long,
    ): Boolean {
        // Android 10+ scoped storage allows saving to the shared gallery without storage
        // permission. On Android 9 and below, report failure if the permission isn't granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "shared-gallery save blocked: legacy storage permission not granted")
            return false
        }

        val resolver = context.contentResolver
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Only the last path segment becomes the display name. A blank one, such as "dir/",
        // becomes "calsarex_<millis>.jpg".
        val safeName =
            filename
                .substringAfterLast('/')
                .ifBlank { "calsarex_${System.currentTimeMillis()}.jpg" }
        // Any MIME type that does not start with "image/" is stored as image/jpeg.
        val safeMime = if (mime.startsWith("image/")) mime else "image/jpeg"

        val creationValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, safeName)
            put(MediaStore.Images.Media.MIME_TYPE, safeMime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/CalsaRex",
                )
                // IS_PENDING 1 hides the row from other apps until the copy finishes and the flag
                // is set back to 0.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        return runCatching {
            // A null insert result is turned into an IOException, so the outer runCatching reports
            // false.
            val uri: Uri = resolver.insert(collection, creationValues)
                ?: throw IOException("MediaStore insert returned null")
            try {
                val output = resolver.openOutputStream(uri)
                    ?: throw IOException("MediaStore output stream unavailable")
                var copied = 0L
                output.use { destination ->
                    val buffer = ByteArray(COPY_BUFFER_BYTES)
                    while (true) {
                        // The caller keeps ownership of input: it is read to end of stream but
                        // never closed here, while output is closed by use.
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        destination.write(buffer, 0, read)
                        copied += read
                    }
                }
                // A negative expectedBytes turns the check off. For example, expectedBytes 1000
                // with 998 bytes copied throws, and the row is deleted.
                if (expectedBytes >= 0L && copied != expectedBytes) {
                    throw IOException("camera object size mismatch")
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The values are cleared so the update sets only IS_PENDING and does not write
                    // the name, MIME type or path again.
                    creationValues.clear()
                    creationValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, creationValues, null, null)
                }
                true
            } catch (cause: Throwable) {
                // A failed delete is only logged, so the original cause is rethrown instead of the
                // cleanup error.
                runCatching { resolver.delete(uri, null, null) }
                    .onFailure { cleanupCause ->
                        Log.w(
                            TAG,
                            "partial MediaStore row cleanup failed " +
                                "(${cleanupCause.javaClass.simpleName})",
                        )
                    }
                // The cause is rethrown to the outer runCatching, which logs its class name and
                // returns false.
                throw cause
            }
        }.getOrElse { cause ->
            Log.e(TAG, "shared-gallery save failed (${cause.javaClass.simpleName})")
            false
        }
    }
}
