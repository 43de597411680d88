package com.calsarex.camera.capture

interface ShootSessionPersistence {
    /**
     * Nullable result, so callers must handle having no session to load.
     */
    suspend fun load(): ShootSession?
    /** A null or blank [eventId] forgets the session. */
    suspend fun setEvent(eventId: String?, name: String = "")
    suspend fun setConnectionMethod(connectionMethod: String)
    suspend fun setFtpEnabled(enabled: Boolean)
}
