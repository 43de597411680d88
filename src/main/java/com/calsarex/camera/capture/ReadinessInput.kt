package com.calsarex.camera.capture

/**
 * Everything the readiness check needs, reduced to plain primitives (no Android types)
 * so [Readiness.evaluate] is a pure function testable with zero Robolectric.
 */
data class ReadinessInput(
    val eventSelected: Boolean,
    val eventLive: Boolean,
    val online: Boolean,
    val ftpOn: Boolean,
    /** The FTP server is listening. */
    val ftpListening: Boolean,
    /** Host the FTP server is reachable at; null or blank when there is none to report. */
    val ftpHost: String?,
    /** A browser session is connected; counts as a live source on its own. */
    val browserConnected: Boolean,
    val batteryPct: Int,
    val charging: Boolean,
    val spillCount: Int,
    val spillMaxFiles: Int,
    val spillBytes: Long,
    val spillMaxBytes: Long,
    val notificationsGranted: Boolean,
    val waitingBacklog: Int,
    val needsManualCount: Int,
    val lastConfirmedUploadAtMs: Long?,
    val nowMs: Long,
    /** Default true so callers that don't track power protection never get WARN on it. */
    val batteryOptimizationExempt: Boolean = true,
    /** Whether a USB-OTG camera is expected. Default false ⇒ USB_OTG row OK. */
    val usbExpected: Boolean = false,
    /** The USB issue detail (or READY). Default READY. */
    val usbIssue: UsbIssue = UsbIssue.READY,
)
