package com.calsarex.camera.net

/**
 * Classifies upload-pipeline throwables by the HTTP status and server error code
 * carried in [UploadHttpException].
 */
object UploadFailures {

    /**
     * Client errors (4xx) other than 408 and 429 are permanent, unless the error
     * code asks for a confirm re-drive or the confirm response was unparseable.
     */
    fun isPermanent(t: Throwable): Boolean {
        // Checked first, so a 4xx carrying a re-drive code stays retryable.
        if (isConfirmRedrive(t)) return false
        if ((t as? UploadHttpException)?.errorCode == "confirm_unparseable") return false
        // 408 (timeout) and 429 (rate limit) stay retryable. 5xx statuses and non-HTTP throwables
        // fall through to false.
        if (t is UploadHttpException &&
            t.code != 408 && t.code != 429 &&
            t.code in 400..499
        ) return true
        return false
    }

    /**
     * True when the error code is one of the confirm re-drive codes.
     */
    fun isConfirmRedrive(t: Throwable): Boolean =
        (t as? UploadHttpException)?.errorCode in ConfirmParser.REDRIVE_CODES

    /**
     * True when the error code is one of the terminal confirm codes.
     */
    fun isConfirmTerminal(t: Throwable): Boolean =
        (t as? UploadHttpException)?.errorCode in ConfirmParser.TERMINAL_CODES

    /**
     * True when the server reports the event as inactive or unavailable.
     */
    fun isEventInactive(t: Throwable): Boolean =
        (t as? UploadHttpException)?.errorCode in setOf("inactive", "event_unavailable")

    /**
     * Human-readable reason for a permanent upload failure.
     */
    fun permanentReason(t: Throwable): String {
        val http = t as? UploadHttpException
        // Checked before the terminal and presign-refusal codes, so this message wins if those
        // sets also list it.
        if (http?.errorCode == "not_activated") {
            return "This event isn't activated yet — activate it in your dashboard, then tap Try again. " +
                "Your photo is safe on this phone."
        }
        // A code in both the terminal and presign-refusal sets gets the terminal message.
        http?.errorCode?.let { code ->
            if (code in ConfirmParser.TERMINAL_CODES) return ConfirmParser.terminalMessage(code)
        }
        http?.errorCode?.let { code ->
            if (code in ConfirmParser.PRESIGN_REFUSAL_CODES) return ConfirmParser.presignRefusalMessage(code)
        }
        // Without a matching error code the status decides. A non-HTTP throwable gets the generic
        // message.
        return when (http?.code) {
            403 -> "Upload rejected - photo is safe on this phone; contact Lumora"
            413 -> "File rejected as too large - re-send from camera"
            else -> "Upload rejected by server - re-send from camera"
        }
    }
}
