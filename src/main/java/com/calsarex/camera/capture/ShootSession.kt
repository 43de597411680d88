/*
 * Holds a session's event, connection method and FTP flag; only eventId and updatedAtMs have no
 * defaults.
 */
package com.calsarex.camera.capture

data class ShootSession(
    val eventId: String,
    val eventName: String = "",
    val connectionMethod: String? = null,
    val ftpEnabled: Boolean = false,
    val updatedAtMs: Long,
)
