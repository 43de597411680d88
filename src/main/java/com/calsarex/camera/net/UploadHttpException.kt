package com.calsarex.camera.net

import java.io.IOException

/**
 * Upload-pipeline HTTP failure carrying the status code, an optional server
 * error code and an optional retry-after delay in milliseconds.
 */
internal class UploadHttpException(
    val code: Int,
    message: String,
    val errorCode: String? = null,
    val retryAfterMs: Long? = null,
) : IOException(message)
