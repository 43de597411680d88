package com.calsarex.camera.ui

/**
 * Brand-specific guide data.
 *
 * joinStep:     instruction for joining the camera
 * configSteps:  configuration steps
 * footnote:     shown in English
 * footnoteTe:   shown in Telugu
 * usbStep:      optional USB step, null when absent
 */
class BrandGuide(
    val name: String,
    val joinStep: WizGuideStep,
    val configSteps: List<WizGuideStep>,
    val footnote: String,    // English
    val footnoteTe: String,  // Telugu
    val usbStep: WizGuideStep? = null,
) {
    /**
     * Matches "te" exactly and case-sensitively, so codes such as "TE" or "te-IN" get the English
     * footnote.
     */
    fun localizedFootnote(langCode: String): String =
        if (langCode == "te") footnoteTe else footnote
}
