package com.calsarex.camera.capture

import kotlin.math.max

/**
 * Pure capture-readiness evaluation. No Android — given a [ReadinessInput]
 * snapshot produce the checklist rows + an overall level. Thresholds are internal constants here
 * since they're read-only signals.
 */
object Readiness {

    /** spill usage (max of file-count and byte ratios) at/above this ⇒ BUFFER WARN. */
    const val BUFFER_WARN_FRACTION = 0.60
    /** spill usage above this ⇒ BUFFER ACTION. */
    const val BUFFER_ACTION_FRACTION = 0.85
    /** battery below this ⇒ WARN while not charging. */
    const val BATTERY_OK_PCT = 50
    /** battery below this ⇒ ACTION while not charging. */
    const val BATTERY_ACTION_BELOW_PCT = 20
    /** within this window a confirmed upload ⇒ TEST_PHOTO OK, else WARN ("take a test photo"). */
    const val TEST_PHOTO_WINDOW_MS = 30 * 60_000L

    /** Buffer usage fraction — the larger of occupancy-by-count and occupancy-by-size caps. */
    fun bufferUsage(spillCount: Int, spillMaxFiles: Int, spillBytes: Long, spillMaxBytes: Long): Double {
        // A cap of zero or below counts that ratio as 0 instead of dividing by it; with both caps
        // unset, usage is 0 and BUFFER is OK.
        val byCount = if (spillMaxFiles > 0) spillCount.toDouble() / spillMaxFiles else 0.0
        val byBytes = if (spillMaxBytes > 0) spillBytes.toDouble() / spillMaxBytes else 0.0
        // Example: 30 of 100 files but 900 of 1000 bytes gives 0.9, which is ACTION.
        return max(byCount, byBytes)
    }

    fun evaluate(input: ReadinessInput): List<ReadinessRow> = listOf(
        ReadinessRow(CheckId.EVENT, eventLevel(input)),
        ReadinessRow(CheckId.INTERNET, if (input.online) ReadyLevel.OK else ReadyLevel.WARN), // WARN, not ACTION
        ReadinessRow(CheckId.SOURCE, sourceLevel(input)),
        ReadinessRow(CheckId.BATTERY, batteryLevel(input)),
        ReadinessRow(CheckId.BUFFER, bufferLevel(input)),
        ReadinessRow(CheckId.NOTIFICATIONS, if (input.notificationsGranted) ReadyLevel.OK else ReadyLevel.WARN),
        ReadinessRow(CheckId.POWER_PROTECTION, if (input.batteryOptimizationExempt) ReadyLevel.OK else ReadyLevel.WARN),
        // OK when no camera is expected (usbExpected == false) or it is READY, ACTION otherwise.
        ReadinessRow(CheckId.USB_OTG, usbLevel(input)),
        ReadinessRow(CheckId.BACKLOG, if (input.waitingBacklog > 0) ReadyLevel.WARN else ReadyLevel.OK),
        ReadinessRow(CheckId.NEEDS_MANUAL, if (input.needsManualCount > 0) ReadyLevel.ACTION else ReadyLevel.OK),
        ReadinessRow(CheckId.TEST_PHOTO, testPhotoLevel(input)),
    )

    /** Worst of the rows (ACTION > WARN > OK); OK for no rows. */
    fun overall(rows: List<ReadinessRow>): ReadyLevel =
        rows.maxByOrNull { it.level.ordinal }?.level ?: ReadyLevel.OK

    private fun eventLevel(i: ReadinessInput): ReadyLevel = when {
        // Unselected is ACTION whatever eventLive says.
        !i.eventSelected -> ReadyLevel.ACTION
        !i.eventLive -> ReadyLevel.WARN   // selected but not live
        else -> ReadyLevel.OK
    }

    private fun sourceLevel(i: ReadinessInput): ReadyLevel = when {
        // A listening FTP server with a known host or a connected browser session is a live source.
        i.ftpOn && i.ftpListening && !i.ftpHost.isNullOrBlank() -> ReadyLevel.OK
        i.browserConnected -> ReadyLevel.OK
        // Toggle on but the server isn't listening — nothing
        // is receiving photos right now, so this is actionable, not informational.
        i.ftpOn && !i.ftpListening -> ReadyLevel.ACTION
        // Otherwise no source is active — informational only.
        else -> ReadyLevel.WARN
    }

    private fun batteryLevel(i: ReadinessInput): ReadyLevel = when {
        // Charging wins at any percentage; otherwise 20..49 is WARN and below 20 is ACTION.
        i.charging || i.batteryPct >= BATTERY_OK_PCT -> ReadyLevel.OK
        i.batteryPct < BATTERY_ACTION_BELOW_PCT -> ReadyLevel.ACTION
        else -> ReadyLevel.WARN
    }

    private fun bufferLevel(i: ReadinessInput): ReadyLevel {
        val usage = bufferUsage(i.spillCount, i.spillMaxFiles, i.spillBytes, i.spillMaxBytes)
        return when {
            // ACTION is strictly above 0.85 and WARN starts at exactly 0.60, so a usage of exactly
            // 0.85 is WARN.
            usage > BUFFER_ACTION_FRACTION -> ReadyLevel.ACTION
            usage >= BUFFER_WARN_FRACTION -> ReadyLevel.WARN
            else -> ReadyLevel.OK
        }
    }

    private fun usbLevel(i: ReadinessInput): ReadyLevel = when {
        !i.usbExpected -> ReadyLevel.OK
        i.usbIssue == UsbIssue.READY -> ReadyLevel.OK
        // Every issue other than READY ends as ACTION.
        i.usbIssue == UsbIssue.NOTHING_DETECTED -> ReadyLevel.ACTION
        else -> ReadyLevel.ACTION
    }

    private fun testPhotoLevel(i: ReadinessInput): ReadyLevel {
        val last = i.lastConfirmedUploadAtMs ?: return ReadyLevel.WARN
        // A timestamp later than nowMs gives a negative gap and counts as OK; a gap of exactly 30
        // min is WARN.
        return if ((i.nowMs - last) < TEST_PHOTO_WINDOW_MS) ReadyLevel.OK else ReadyLevel.WARN
    }
}
