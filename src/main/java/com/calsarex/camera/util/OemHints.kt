/*
 * Maps a reported device manufacturer to one of six fixed hint records. Each record holds a brand
 * label, flags for whether OTG-switch and autostart guidance apply, and OTG navigation text in
 * English plus a variant with Telugu text. Several brand names share one record, and anything
 * unrecognised falls back to the generic record.
 */
package com.calsarex.camera.util

object OemHints {

    /**
     * This is the only record with a settingsActivity (a package/class pair), which
     * SettingsIntentTable uses as the explicit OTG component.
     */
    private val XIAOMI = OemHint(
        "xiaomi", "Xiaomi / Redmi / POCO", showOtg = true, showAutostart = true,
        otgHint = "Settings → Additional settings → OTG",
        otgHintTe = "Settings → Additional settings → OTG",
        settingsActivity = "com.android.settings" to "com.android.settings.MiuiOtgSettingsActivity"
    )
    private val OPPO = OemHint(
        "oppo", "Oppo / Realme / OnePlus", showOtg = true, showAutostart = true,
        otgHint = "Settings → Additional settings (or System settings) → OTG connection " +
            "(OnePlus: System → OTG storage)",
        otgHintTe = "Settings → Additional settings (లేదా System settings) → OTG connection " +
            "(OnePlus: System → OTG storage)"
    )
    private val VIVO = OemHint(
        "vivo", "Vivo / iQOO", showOtg = true, showAutostart = true,
        otgHint = "Settings → More settings → OTG (OriginOS: search \"OTG\")",
        otgHintTe = "Settings → More settings → OTG (OriginOS: \"OTG\" అని వెతకండి)"
    )
    /**
     * showOtg is false for Samsung and Motorola because their hint text says no OTG switch exists.
     */
    private val SAMSUNG = OemHint(
        "samsung", "Samsung", showOtg = false, showAutostart = false,
        otgHint = "No OTG switch — Samsung phones keep OTG on by themselves",
        otgHintTe = "OTG స్విచ్ లేదు — Samsung ఫోన్లలో OTG దానంతట అదే ఆన్\u200cలో ఉంటుంది"
    )
    private val MOTOROLA = OemHint(
        "motorola", "Motorola", showOtg = false, showAutostart = false,
        otgHint = "No OTG switch — Motorola phones keep OTG on by themselves",
        otgHintTe = "OTG స్విచ్ లేదు — Motorola ఫోన్లలో OTG దానంతట అదే ఆన్\u200cలో ఉంటుంది"
    )
    /**
     * This is the fallback for null or unknown manufacturers: OTG guidance is shown, but autostart
     * guidance is not.
     */
    private val GENERIC = OemHint(
        "generic", "", showOtg = true, showAutostart = false,
        otgHint = "Settings → search for \"OTG\"",
        otgHintTe = "Settings → \"OTG\" అని వెతకండి"
    )

    /**
     * The input is trimmed and lowercased before matching. For example, " Redmi " becomes "redmi"
     * and returns XIAOMI, while null falls to the else branch and returns GENERIC.
     */
    fun forManufacturer(manufacturer: String?): OemHint =
        when (manufacturer?.trim()?.lowercase()) {
            "xiaomi", "redmi", "poco" -> XIAOMI
            "oppo", "realme", "oneplus" -> OPPO
            "vivo", "iqoo" -> VIVO
            "samsung" -> SAMSUNG
            "motorola" -> MOTOROLA
            else -> GENERIC
        }
}
