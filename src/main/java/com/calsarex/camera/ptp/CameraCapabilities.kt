/*
 * Matches a connected camera to a set of behavior flags. It first checks the USB vendor ID against
 * a fixed table, then looks for brand fragments in a lowercased device name, and otherwise falls
 * back to a catch-all entry. identify tries the vendor ID before the name, while pinFor accepts
 * only a name match and returns null otherwise. Once a PTP DeviceInfo has been read, the observing
 * extension refines whichever entry was chosen, so it runs after identify. Every lookup reads
 * read-only tables and keeps no state.
 */
package com.calsarex.camera.ptp

import java.util.Locale

/**
 * Per-brand capability table, looked up by USB vendor ID or by device name.
 * Bodies that match nothing get [UNKNOWN].
 */
object CameraCapabilities {

    /**
     * Both enables are on and reliableEvents is off, so an unmatched body gets every vendor enable
     * tried and is diff-polled. Its empty usbVendorIds means fromUsbVendorId returns it only as
     * the fallback. identify and pinFor spot a failed match by comparing brand with
     * CameraBrand.UNKNOWN.
     */
    val UNKNOWN = CameraCapability(
        brand = CameraBrand.UNKNOWN, displayName = "Camera", usbVendorIds = emptySet(),
        needsCanonEnable = true, needsSonyEnable = true, reliableEvents = false,
        notes = "Unidentified body. Run all vendor enables best-effort and rely on the diff poll.",
    )

    /**
     * fromDeviceName finds entries here with first on brand, so every brand in NAME_HINTS needs an
     * entry or that call throws NoSuchElementException. If a vendor ID were listed twice, the
     * earlier entry would win.
     */
    val ALL: List<CameraCapability> = listOf(
        CameraCapability(
            brand = CameraBrand.CANON, displayName = "Canon",
            usbVendorIds = setOf(0x04A9),
            needsCanonEnable = true,
            needsSonyEnable = false, reliableEvents = false, canonEventStream = true,
            notes = "Start in plain PTP. Enable EOS remote/event mode only with the full " +
                "GetEvent + partial-transfer operation set, and roll back if enumeration " +
                "goes quiet. EOS event handles use 0x9107 + 0x9117.",
        ),
        CameraCapability(
            brand = CameraBrand.NIKON, displayName = "Nikon",
            usbVendorIds = setOf(0x04B0),
            needsCanonEnable = false, needsSonyEnable = false, reliableEvents = true,
            notes = "Standards-clean PTP; ObjectAdded arrives on the normal event endpoint.",
        ),
        CameraCapability(
            brand = CameraBrand.SONY, displayName = "Sony",
            usbVendorIds = setOf(0x054C),
            needsCanonEnable = false, needsSonyEnable = true, reliableEvents = false,
            notes = "PC Remote needs SDIO phases 1/2, extended device info, then phase 3. " +
                "Captures arrive through ObjectInMemory (0xD215) / handle 0xFFFFC001; " +
                "standard handle diffs are only a safety net.",
        ),
        CameraCapability(
            brand = CameraBrand.FUJIFILM, displayName = "Fujifilm",
            usbVendorIds = setOf(0x04CB),
            needsCanonEnable = false, needsSonyEnable = false, reliableEvents = true,
            notes = "Standards-clean PTP like Nikon.",
        ),
        CameraCapability(
            brand = CameraBrand.PANASONIC, displayName = "Panasonic",
            usbVendorIds = setOf(0x04DA),
            needsCanonEnable = false, needsSonyEnable = false, reliableEvents = false,
            notes = "Lumix PTP is close to standard but event delivery is unverified on real " +
                "hardware — treat events as unreliable until proven.",
        ),
        CameraCapability(
            brand = CameraBrand.OLYMPUS_OM, displayName = "OM System",
            usbVendorIds = setOf(0x07B4, 0x33A2),
            needsCanonEnable = false, needsSonyEnable = false, reliableEvents = false,
            notes = "Olympus/OM event behavior unverified on real hardware — diff-poll aggressively.",
        ),
        CameraCapability(
            brand = CameraBrand.PENTAX_RICOH, displayName = "Pentax",
            usbVendorIds = setOf(0x0A17, 0x25FB),
            needsCanonEnable = false, needsSonyEnable = false, reliableEvents = false,
            notes = "Pentax/Ricoh event behavior unverified on real hardware — diff-poll aggressively.",
        ),
    )

    /**
     * Lowercase name fragments mapped to brands; the first fragment found in
     * a device name decides the brand.
     */
    private val NAME_HINTS: Map<String, CameraBrand> = mapOf(
        "canon" to CameraBrand.CANON, "nikon" to CameraBrand.NIKON,
        "sony" to CameraBrand.SONY, "fujifilm" to CameraBrand.FUJIFILM,
        "fuji" to CameraBrand.FUJIFILM, "panasonic" to CameraBrand.PANASONIC,
        "lumix" to CameraBrand.PANASONIC, "olympus" to CameraBrand.OLYMPUS_OM,
        "om digital" to CameraBrand.OLYMPUS_OM, "om system" to CameraBrand.OLYMPUS_OM,
        "pentax" to CameraBrand.PENTAX_RICOH, "ricoh" to CameraBrand.PENTAX_RICOH,
    )

    /**
     * Example: "Canon EOS R6" lowercases to "canon eos r6", which contains "canon", so the Canon
     * entry is returned.
     */
    fun fromDeviceName(deviceName: String?): CameraCapability {
        // A null name yields UNKNOWN straight away.
        val hay = deviceName?.lowercase() ?: return UNKNOWN
        // Matching is by substring in NAME_HINTS insertion order, which mapOf keeps. A name
        // holding two brand fragments resolves by their order in the map, not in the name.
        NAME_HINTS.entries.firstOrNull { (needle, _) -> needle in hay }?.let { (_, brand) ->
            return ALL.first { it.brand == brand }
        }
        // Reached when no fragment occurs anywhere in the name.
        return UNKNOWN
    }

    /**
     * Example: 0x33A2 is in the OM System set, so that entry is returned; any unlisted ID gives
     * UNKNOWN.
     */
    fun fromUsbVendorId(vendorId: Int): CameraCapability =
        ALL.firstOrNull { vendorId in it.usbVendorIds } ?: UNKNOWN

    /** VID first (exact), then the device-name seed hints. */
    fun identify(vendorId: Int?, deviceName: String?): CameraCapability =
        vendorId?.let { fromUsbVendorId(it) }?.takeIf { it.brand != CameraBrand.UNKNOWN }
            ?: fromDeviceName(deviceName)

    /** The capability matched from the device name, or null when the brand is unknown. */
    fun pinFor(deviceName: String?): CameraCapability? =
        fromDeviceName(deviceName).takeIf { it.brand != CameraBrand.UNKNOWN }
}

/**
 * Refine this capability with a live DeviceInfo: an unknown brand is
 * re-identified from the manufacturer (or, when blank, the model) name, a
 * non-blank model becomes the display name, and a non-empty
 * `EventsSupported` list decides [CameraCapability.reliableEvents] by
 * whether it contains ObjectAdded.
 */
fun CameraCapability.observing(info: PtpDeviceInfo?): CameraCapability {
    // Without DeviceInfo the capability passes through unchanged.
    if (info == null) return this
    // A brand already known is kept even if the manufacturer string names another brand; only
    // UNKNOWN is re-identified.
    val resolved = if (brand != CameraBrand.UNKNOWN) {
        this
    } else {
        // The model name is used when the manufacturer is blank. If neither matches, the UNKNOWN
        // entry stays, with all enables still on.
        CameraCapabilities.fromDeviceName(
            info.manufacturer.ifBlank { info.model },
        ).takeIf { it.brand != CameraBrand.UNKNOWN } ?: this
    }
    // copy keeps vendor IDs, enable flags and notes; only the display name and reliableEvents
    // change. Example: a Panasonic entry whose EventsSupported includes ObjectAdded gets
    // reliableEvents true, and a Nikon entry with a non-empty list lacking it gets false.
    return resolved.copy(
        displayName = info.model.ifBlank { resolved.displayName },
        reliableEvents = if (info.eventsSupported.isNotEmpty()) {
            // 0x4002 = PTP ObjectAdded event
            info.eventsSupported.contains(Ptp.EV_OBJECT_ADDED)
        } else {
            // An empty EventsSupported list counts as no information, so the table's value stands.
            resolved.reliableEvents
        },
    )
}
