package com.calsarex.camera.capture

/**
 * Pure power math. Kept stateless + persistence-free so the projection can be unit tested
 * without Android: the caller snapshots (start, now) and asks "when does this hit zero at the current
 * drain". The camera's battery is read from [cameraBattery] and rated by [cameraLevel] with a flat
 * 10/20 % ACTION/WARN and no projection math.
 */
object PowerIntelligence {

    /** Don't project from tiny samples — drain jitter dominates short windows. */
    const val MIN_PROJECTION_SAMPLE_MS = 10L * 60L * 1000L // 10 min

    /** Camera battery thresholds (flat; camera power profile unknown). */
    const val CAMERA_LOW_PCT = 20
    const val CAMERA_CRITICAL_PCT = 10

    /**
     * Extract the camera's battery percentage from the first byte of [bytes].
     * Returns null when [bytes] is empty or the value is outside 0..100 — callers treat null
     * as "unknown", never as a level.
     */
    fun cameraBattery(bytes: ByteArray): Int? {
        // Bytes are signed, so the mask maps e.g. 0xFF to 255 instead of -1; anything above 100
        // then fails the range check.
        val raw = bytes.firstOrNull()?.toInt()?.and(0xFF) ?: return null
        return raw.takeIf { it in 0..100 }
    }

    /** WARN at or below [CAMERA_LOW_PCT]; ACTION at or below [CAMERA_CRITICAL_PCT] (unknown → null level). */
    fun cameraLevel(percent: Int?): ReadyLevel? = when {
        percent == null -> null
        // Checked before the LOW bound, since every critical level is also a low level.
        percent <= CAMERA_CRITICAL_PCT -> ReadyLevel.ACTION
        percent <= CAMERA_LOW_PCT -> ReadyLevel.WARN
        else -> ReadyLevel.OK
    }

    /**
     * Projected minutes until a phone battery reaches 0 %, given a later sample.
     *
     * @param startPct  battery % at the start of the sample (must be > [currentPct] to imply drain)
     * @param currentPct battery % now
     * @param sampleMs  elapsed ms between the two samples (>= MIN_PROJECTION_SAMPLE_MS)
     * @param charging  while charging we never project a runtime
     *
     * Returns null when not draining, sample too short, or inputs implausible.
     */
    fun projectedPhoneMinutes(startPct: Int, currentPct: Int, sampleMs: Long, charging: Boolean): Long? {
        if (charging || sampleMs < MIN_PROJECTION_SAMPLE_MS) return null
        val used = startPct - currentPct
        if (used <= 0 || currentPct !in 0..100) return null
        // Example: 80 % down to 70 % over 20 min is 0.5 %/min, so 70 % lasts 140 min.
        val pctPerMinute = used / (sampleMs / 60_000.0)
        // Truncates toward zero; under one minute left becomes 0 and is returned as null.
        val minutesLeft = (currentPct / pctPerMinute).toLong()
        return minutesLeft.takeIf { it > 0 }
    }
}
