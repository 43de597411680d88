/*
 * Turns one local image into at most one streamed upload through UploadManager, running on the IO
 * dispatcher. ingest asks LocalImagePolicy for an action, then either rejects the item, streams
 * the original bytes after a header probe, or transcodes. Transcoding decodes a size-bounded
 * bitmap, either from the file or from a RAW file's embedded preview, which is rotated by its EXIF
 * orientation. It then writes a JPEG to a cache temp file, copies a few EXIF fields into it, and
 * streams that file. Upload outcomes map to LocalIngestResult, and the finally block always frees
 * bitmaps and the temp file.
 */
package com.calsarex.camera.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.exifinterface.media.ExifInterface

import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.net.UploadManager

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns one local image into at most one queued upload — by either
 * streaming the original bytes untouched or decoding, bounding,
 * re-orienting RAW previews and re-encoding at quality 94, then
 * reading the staged file once.
 */
internal object LocalImageIngestor {
    private const val TAG = "LocalImageIngestor"

    /** Long-edge bound for transcodes (≈3000 px upload images). */
    const val MAX_LONG_EDGE = 3000

    /** JPEG quality for re-encoded originals. */
    const val JPEG_QUALITY = 94

    /**
     * The only metadata carried into a transcoded file: two timestamp strings and an EXIF
     * orientation code, which is applied to pixels only for RAW previews.
     */
    data class SafeExif(
        val captureTime: String?,
        val digitizedTime: String?,
        val orientation: Int
    )

    /** Bounded, orientation-free decode of an untrusted URI. Null =
     *  the decoder rejected it (treated as a decode_unsupported failure,
     *  never a crash). */
    private fun decodeSampled(context: Context, uri: Uri): Bitmap? {
        // Any Throwable from the platform decoder counts as a rejected item.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(context.contentResolver, uri)
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    val longEdge = maxOf(info.size.width, info.size.height)
                    if (longEdge > MAX_LONG_EDGE) {
                        // Scales both edges by one factor so the long edge lands on the bound,
                        // e.g. 6000x4000 gives scale 0.5 and a 3000x2000 target; coerceAtLeast
                        // keeps a very thin edge from rounding to 0.
                        val scale = MAX_LONG_EDGE.toDouble() / longEdge
                        decoder.setTargetSize(
                            (info.size.width * scale).toInt().coerceAtLeast(1),
                            (info.size.height * scale).toInt().coerceAtLeast(1)
                        )
                    }
                    // Asks for software pixel memory rather than leaving the allocator choice to
                    // the decoder.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } else {
                // First pass reads only the header; a null stream leaves outWidth unset, so the
                // check below returns null from the whole method.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, bounds)
                }
                if (bounds.outWidth <= 0) return null
                var sample = 1
                // Doubles the sample size until the long edge fits, e.g. 8000 px: 8000 and 4000
                // exceed 3000, so sample 4 gives 2000 px, which can fall well below the bound.
                while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_LONG_EDGE) {
                    sample *= 2
                }
                // A fresh stream is needed because the bounds pass consumed the first one; a null
                // stream here also yields null.
                context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(
                        it,
                        null,
                        BitmapFactory.Options().apply { inSampleSize = sample }
                    )
                }
            }
        }.onFailure {
            // The message carries no URI or name, keeping logs free of item identifiers.
            Log.w(TAG, "image decoder rejected one local item")
        }.getOrNull()
    }

    /** Bounded decode of embedded preview bytes only. */
    private fun decodeSampledBytes(bytes: ByteArray): Bitmap? {
        // Same two-pass, power-of-two sampling as decodeSampled, applied to the preview bytes
        // already in memory.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_LONG_EDGE) sample *= 2
        return BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        )
    }

    /**
     * Header-only probe used by passThrough; a null stream or an unrecognised header leaves the
     * dimensions non-positive and returns false.
     */
    private fun hasDecodableBounds(context: Context, uri: Uri): Boolean {
        // Any Throwable from the platform decoder counts as a rejected item.
        return runCatching {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            }
            options.outWidth > 0 && options.outHeight > 0
        }.onFailure {
            Log.w(TAG, "image bounds probe rejected one local item")
        }.getOrElse { false }
    }

    private fun orient(bitmap: Bitmap, orientation: Int): Bitmap {
        // ImageCompress.transformFor turns the EXIF code into a rotation in degrees plus an
        // optional mirror flag.
        val operation = ImageCompress.transformFor(orientation)
        if (operation.isIdentity) return bitmap
        val matrix = Matrix().apply {
            setRotate(operation.rotationDegrees.toFloat())
            // postScale applies the horizontal flip after the rotation.
            if (operation.mirrored) postScale(-1f, 1f)
        }
        // Returns a new filtered bitmap; the caller still owns and recycles the source.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun readExif(context: Context, uri: Uri): SafeExif {
        // Any Throwable while reading metadata leaves the defaults in place.
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val exif = ExifInterface(input)
                // Falls back to the plain DATETIME tag when the original capture time is absent.
                val captureTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                    ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
                val digitizedTime = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
                // A null stream makes the block yield null, so the defaults below are used just as
                // they are after an exception.
                SafeExif(captureTime, digitizedTime, orientation)
            }
        }.onFailure {
            Log.w(TAG, "EXIF metadata unavailable for one local item")
        }.getOrNull() ?: SafeExif(null, null, ExifInterface.ORIENTATION_NORMAL)
    }

    private fun writeSafeExif(file: File, exif: SafeExif) {
        // Interface construction and mutation can reject malformed media.
        runCatching {
            ExifInterface(file).apply {
                setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exif.captureTime)
                setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, exif.digitizedTime)
                // Orientation is always written as normal, whatever the source value; for RAW
                // previews orient has already rotated the pixels.
                setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                saveAttributes()
            }
        }.onFailure {
            // A failure only logs, and the JPEG is still uploaded without these tags.
            Log.w(TAG, "safe EXIF metadata could not be written")
        }
    }

    private fun toLocalResult(result: UploadManager.StreamedResult): LocalIngestResult =
        when (result) {
            UploadManager.StreamedResult.ACCEPTED -> LocalIngestResult.Accepted
            UploadManager.StreamedResult.INVALID_IMAGE -> LocalIngestResult.Failed(LocalIngestIssue.CORRUPT)
            UploadManager.StreamedResult.INCOMPLETE -> LocalIngestResult.Failed(LocalIngestIssue.CHANGED_DURING_READ)
            UploadManager.StreamedResult.OVERSIZED -> LocalIngestResult.Failed(LocalIngestIssue.TOO_LARGE)
            UploadManager.StreamedResult.ABORTED -> LocalIngestResult.Failed(LocalIngestIssue.CANCELLED)
            UploadManager.StreamedResult.PERSIST_FAILED -> LocalIngestResult.Failed(LocalIngestIssue.QUEUE_FAILED)
        }

    /**
     * Imports one item according to its verified format. Failures are
     * local only: no remote identifier, checksum, path or file name
     * appears in any result or log.
     */
    @Suppress("CyclomaticComplexMethod", "LongReturnCount")
    suspend fun ingest(
        context: Context,
        meta: LocalImageMeta,
        uploads: UploadManager
    ): LocalIngestResult = withContext(Dispatchers.IO) {
        val decision = LocalImagePolicy.decide(meta.filename, meta.mime)
        when (decision.action) {
            // REJECT is reported as Skipped rather than Failed, and nothing is opened or read.
            LocalImagePolicy.Action.REJECT ->
                return@withContext LocalIngestResult.Skipped(LocalIngestIssue.UNSUPPORTED)
            LocalImagePolicy.Action.PASS_THROUGH ->
                passThrough(context, meta, decision, uploads)
            LocalImagePolicy.Action.TRANSCODE_JPEG ->
                transcode(context, meta, uploads, raw = false)
            LocalImagePolicy.Action.RAW_PREVIEW ->
                transcode(context, meta, uploads, raw = true)
        }
    }

    private suspend fun passThrough(
        context: Context,
        meta: LocalImageMeta,
        decision: LocalImagePolicy.Decision,
        manager: UploadManager
    ): LocalIngestResult {
        // Items whose bounds cannot be decoded are rejected before streaming.
        if (!hasDecodableBounds(context, meta.uri)) {
            // Stops files the platform cannot parse from being uploaded byte-for-byte.
            return LocalIngestResult.Failed(LocalIngestIssue.CORRUPT)
        }
        // A second stream is opened because the probe consumed its own; a null stream becomes
        // OPEN_FAILED.
        val stream = context.contentResolver.openInputStream(meta.uri)
            ?: return LocalIngestResult.Failed(LocalIngestIssue.OPEN_FAILED)
        // use closes the stream only after submitStreamed returns, so the manager reads it while
        // it is open; a null result also maps to OPEN_FAILED.
        stream.use { input ->
            val result = manager.submitStreamed(
                filename = meta.filename,
                mime = decision.normalizedMime,
                source = CapturedPhoto.Source.GALLERY,
                stream = input,
                sourceBytes = meta.sizeBytes,
                expectedBytes = meta.sizeBytes.takeIf { it > 0 } ?: 0L,
                alreadyJpegBounded = decision.normalizedMime == "image/jpeg"
            ) ?: return LocalIngestResult.Failed(LocalIngestIssue.OPEN_FAILED)
            return toLocalResult(result)
        }
    }

    private suspend fun transcode(
        context: Context,
        meta: LocalImageMeta,
        manager: UploadManager,
        raw: Boolean
    ): LocalIngestResult {
        // EXIF is read from its own stream before decoding, so a metadata failure never blocks the
        // image.
        val metadata = readExif(context, meta.uri)
        val decoded = if (raw) {
            // RAW items with no usable preview are Skipped, an undecodable preview is CORRUPT, and
            // an undecodable non-RAW file is DECODE_UNSUPPORTED.
            val preview = context.contentResolver.openInputStream(meta.uri)?.use { RawPreview.extractUsablePreview(it) }
                ?: return LocalIngestResult.Skipped(LocalIngestIssue.RAW_NO_PREVIEW)
            decodeSampledBytes(preview) ?: return LocalIngestResult.Failed(LocalIngestIssue.CORRUPT)
        } else {
            decodeSampled(context, meta.uri) ?: return LocalIngestResult.Failed(LocalIngestIssue.DECODE_UNSUPPORTED)
        }
        // Only RAW previews get EXIF rotation here.
        val bitmap = if (raw) orient(decoded, metadata.orientation) else decoded
        val temporary = File.createTempFile("local-image-", ".jpg", context.cacheDir)
        try {
            // compress returns false when encoding fails; that path still runs the finally block.
            val wrote = temporary.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
            }
            if (!wrote) {
                return LocalIngestResult.Failed(LocalIngestIssue.CONVERSION_FAILED)
            }
            // Tags are written before the length is read because saveAttributes rewrites the file
            // and changes its size.
            writeSafeExif(temporary, metadata)
            // The staged file's size serves as both source and expected byte counts.
            val producedBytes = temporary.length()
            temporary.inputStream().use { input ->
                val result = manager.submitStreamed(
                    filename = LocalImagePolicy.outputName(meta.filename, LocalImagePolicy.Action.TRANSCODE_JPEG),
                    mime = "image/jpeg",
                    source = CapturedPhoto.Source.GALLERY,
                    stream = input,
                    sourceBytes = producedBytes,
                    expectedBytes = producedBytes,
                    alreadyJpegBounded = true
                )
                return toLocalResult(result)
            }
        } finally {
            // The identity check stops the same bitmap being recycled twice when orient returned
            // its input.
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
            // By now the upload stream is closed, so the file can be removed; a failed delete is
            // only logged.
            if (!temporary.delete()) {
                Log.w(TAG, "temporary transcoded photo could not be deleted")
            }
        }
    }
}
