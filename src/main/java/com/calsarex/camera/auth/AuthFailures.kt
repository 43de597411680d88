package com.calsarex.camera.auth

import java.io.IOException

/**
 * Pure classifiers for deciding what a failed network call means for the
 * session. Both must tell "the credential is dead" (4xx) apart from
 * "the network is down" (IOException, 5xx, 408, 429).
 */
internal object AuthFailures {

    /**
     * A failed token call, as a throwable the callers classify: any
     * non-retryable HTTP status is the server *rejecting* the credential
     * (→ [AuthRepository.AuthRejectedException], session over); everything
     * else — 5xx, 408, 429 — stays a plain [IOException]
     * (→ retry later, session kept).
     */
    fun tokenFailure(code: Int, reason: String): IOException =
        if (code in 400..499 && code != 408 && code != 429) {
            // For example 400 or 401 ends the session, while 408 (timeout) and 429 (throttled) are
            // retryable.
            AuthRepository.AuthRejectedException(code, reason)
        } else {
            // 5xx and every code outside 400..499 are kept as plain IOException.
            IOException(reason)
        }

    /**
     * How a failed token refresh reads: only a rejection from the server
     * ends the session; any other failure means retry later.
     */
    fun refreshOutcome(t: Throwable): RefreshOutcome = when (t) {
        is AuthRepository.AuthRejectedException -> RefreshOutcome.SESSION_OVER
        else -> RefreshOutcome.RETRY_LATER
    }
}
