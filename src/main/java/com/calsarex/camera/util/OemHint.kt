package com.calsarex.camera.util

import m4.j_2

/**
 * Equality covers every field, settingsActivity included.
 */
data class OemHint(
    val key: String,
    val label: String,
    /** Does this OEM surface an OTG power toggle at all? */
    val hasOtgToggle: Boolean,
    /** Whether OTG turns itself off automatically. */
    val otgAutoOff: Boolean,
    val pathEn: String,
    val pathTe: String,
    /** Settings-activity target to deep link to (null if none known). */
    val settingsActivity: j_2?,
)
