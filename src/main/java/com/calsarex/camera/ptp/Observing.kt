@file:JvmName("CameraCapabilitiesKt")

package com.calsarex.camera.ptp

/**
 * Refine this capability with a live DeviceInfo: an unknown brand is
 * re-identified from the manufacturer (or, when blank, the model) name, a
 * non-blank model becomes the display name, and a non-empty
 * `EventsSupported` list decides [CameraCapability.reliableEvents] by
 * whether it contains ObjectAdded.
 */
fun CameraCapability.observing(info: PtpDeviceInfo?): CameraCapability {
    if (info == null) return this
    // A known brand is never re-identified from live info.
    val resolved = if (brand != CameraBrand.UNKNOWN) {
        this
    } else {
        // When the live name matches no brand, the capability stays UNKNOWN.
        CameraCapabilities.fromDeviceName(
            info.manufacturer.ifBlank { info.model },
        ).takeIf { it.brand != CameraBrand.UNKNOWN } ?: this
    }
    return resolved.copy(
        displayName = info.model.ifBlank { resolved.displayName },
        reliableEvents = if (info.eventsSupported.isNotEmpty()) {
            // 0x4002 = PTP ObjectAdded event
            info.eventsSupported.contains(Ptp.EV_OBJECT_ADDED)
        } else {
            // An empty EventsSupported list tells nothing, so the table's flag is kept.
            resolved.reliableEvents
        },
    )
}
