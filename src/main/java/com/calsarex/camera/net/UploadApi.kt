package com.calsarex.camera.net

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.max

/**
 * The slice of the photographer API the upload queue ([UploadManager]) uses for one object.
 */
interface UploadApi {
    suspend fun getUploadUrl(
        eventId: String,
        filename: String,
        contentType: String,
        size: Long,
        contentHash: String? = null,
    ): UploadUrlResponse

    suspend fun confirmUpload(request: ConfirmUploadRequest): ConfirmUploadResult

    /**
     * Uploads [bytes] to a signed URL. Throws [UploadHttpException] on a
     * failed response.
     */
    @Throws(UploadHttpException::class)
    fun putToSignedUrl(signedUrl: String, bytes: ByteArray, contentType: String)

    /** Re-authenticates in place; true when a fresh session was obtained. */
    suspend fun refreshAuth(): Boolean

    /**
     * Uploads the bytes of [input] to a signed URL; [input] is consumed and
     * closed. The default drains into memory and delegates to
     * [putToSignedUrl].
     */
    @Throws(IOException::class)
    fun putStreamToSignedUrl(
        signedUrl: String,
        input: InputStream,
        sizeBytes: Long,
        contentType: String,
    ) {
        // `use` closes input even if the upload throws; available() is only an estimate, so the
        // buffer starts at 8192 bytes or more.
        input.use { stream ->
            val buffer = ByteArrayOutputStream(
                max(8192, stream.available()),
            )
            stream.copyTo(buffer)
            // The whole payload sits in memory, briefly twice while toByteArray copies it.
            val bytes = buffer.toByteArray()
            putToSignedUrl(signedUrl, bytes, contentType)
        }
    }
}
