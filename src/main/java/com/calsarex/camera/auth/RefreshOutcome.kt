package com.calsarex.camera.auth

/** What a failed token refresh means for the stored session ([AuthFailures.refreshOutcome]). */
enum class RefreshOutcome {
    /** The server rejected the refresh token: the session is over. */
    SESSION_OVER,

    /** The network or server failed: keep the session and try again later. */
    RETRY_LATER,
}
