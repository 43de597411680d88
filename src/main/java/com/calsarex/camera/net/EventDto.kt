/*
 * Holds one event decoded from JSON by kotlinx.serialization, mapping snake_case keys to
 * properties and deriving upload and live flags from the status text.
 */
package com.calsarex.camera.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; a payload without status decodes to an empty string, so both derived flags
 * read false.
 */
@Serializable
data class EventDto(
    val id: String,
    val name: String = "",
    val slug: String? = null,
    val status: String = "",
    @SerialName("is_active") val isActive: Boolean = false,
    val tier: String? = null,
    @SerialName("event_date") val eventDate: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("photo_limit") val photoLimit: Int = 0,
    @SerialName("photos_used") val photosUsed: Int = 0,
) {
    /** Whether new uploads are accepted for this event. */
    val acceptsUploads: Boolean get() = status == "active"

    /**
     * Stricter than acceptsUploads: status "active" with is_active false still accepts uploads but
     * is not live.
     */
    val isLive: Boolean get() = status == "active" && isActive
}
