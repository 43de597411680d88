package com.calsarex.camera.net

/**
 * Outcome of a presigned upload confirm, as classified by [ConfirmParser].
 *
 * - [Accepted]: 200 and the confirm admitted this photoId (upload done).
 * - [RetryLater]: 503; retry later, honoring [RetryLater.retryAfterMs] when present.
 * - [Redrive]: 422 with a retryable code (object_missing/expired/unreserved).
 * - [Terminal]: 422 with any other code (a missing code counts as invalid).
 * - [Other]: any other status, carrying the body's error code if there is one.
 * - [Unparseable]: a 200 whose body the parser could not use — never treated as Accepted (fail-closed).
 */
sealed class ConfirmParse {
    data class Accepted(val photoId: String) : ConfirmParse()
    /**
     * Null means the caller supplied no retry delay.
     */
    data class RetryLater(val retryAfterMs: Long?) : ConfirmParse()
    data class Redrive(val reason: String) : ConfirmParse()
    data class Terminal(val reason: String) : ConfirmParse()
    data class Other(val status: Int, val errorCode: String?) : ConfirmParse()
    /**
     * Carries only diagnostic text and no photoId, so a rejected 200 can never be turned into an
     * acceptance.
     */
    data class Unparseable(val detail: String) : ConfirmParse()
}
