package com.calsarex.camera.capture

interface ShootSessionPersistence {
    /**
     * Nullable result, so callers must handle having no session to load.
     */
    suspend fun load(): ShootSession?
    suspend fun setEvent(eventId: String, name: String = "")
    suspend fun setConnectionMethod(connectionMethod: String)
    suspend fun setFtpEnabled(enabled: Boolean)
}
