package com.calsarex.camera.util

/**
 * Equality covers every field, settingsActivity included.
 */
data class OemHint(
    val key: String,
    val label: String,
    /** Does this OEM surface an OTG power toggle at all? */
    val showOtg: Boolean,
    /** Whether OTG turns itself off automatically. */
    val showAutostart: Boolean,
    val otgHint: String,
    val otgHintTe: String,
    /** Settings-activity target to deep link to (null if none known). */
    val settingsActivity: Pair<String, String>? = null,
)
