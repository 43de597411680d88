/*
 * Holds six fixed guides to allowing installs from unknown sources, each built from positional
 * text arguments: an English instruction and a Telugu one. The same private instances are placed,
 * in display order, in the public list and returned by the manufacturer lookup. A guide obtained
 * from the lookup is therefore always one of that list's elements. Everything is created once,
 * when the object is first accessed.
 */
package com.calsarex.camera.util

/**
 * Per-manufacturer instructions for allowing installs from unknown sources (sideloading),
 * in English and Telugu.
 */
object InstallHelp {

    // ——— English + Telugu static instructions per manufacturer ———

    private val SAMSUNG = InstallGuide(
        "samsung",
        "Samsung",
        "One UI",
        "On One UI 6/7 first turn OFF \"Auto Blocker\" in Settings → Security and privacy → " +
            "Auto Blocker (while it is on it blocks every sideload). Then the install popup offers " +
            "\"Settings\" → turn on \"Allow from this source\" for the app you downloaded with " +
            "(Chrome or My Files).",
        "One UI 6/7 \u0c32\u0c4b \u0c2e\u0c41\u0c02\u0c26\u0c41\u0c17\u0c3e Settings \u2192 Security and privacy \u2192 Auto Blocker \u0c32\u0c4b " +
            "\"Auto Blocker\" \u0c28\u0c41 OFF \u0c1a\u0c47\u0c2f\u0c02\u0c21\u0c3f (\u0c05\u0c26\u0c3f \u0c06\u0c28\u0c4d\u200c\u0c32\u0c4b \u0c09\u0c02\u0c1f\u0c47 \u0c0f sideload \u0c28\u0c40 \u0c05\u0c21\u0c4d\u0c21\u0c41\u0c15\u0c41\u0c02\u0c1f\u0c41\u0c02\u0c26\u0c3f). " +
            "\u0c24\u0c30\u0c4d\u0c35\u0c3e\u0c24 install \u0c2a\u0c3e\u0c2a\u0c4d\u200c\u0c05\u0c2a\u0c4d\u200c\u0c32\u0c4b \"Settings\" \u0c15\u0c28\u0c3f\u0c2a\u0c3f\u0c38\u0c4d\u0c24\u0c41\u0c02\u0c26\u0c3f \u2192 \u0c2e\u0c40\u0c30\u0c41 \u0c26\u0c3f\u0c02\u0c2a\u0c41\u0c15\u0c41\u0c28\u0c4d\u0c28 \u0c2f\u0c3e\u0c2a\u0c4d (Chrome \u0c32\u0c47\u0c26\u0c3e My Files) " +
            "\u0c15\u0c4b\u0c38\u0c02 \"Allow from this source\" \u0c06\u0c28\u0c4d \u0c1a\u0c47\u0c2f\u0c02\u0c21\u0c3f.",
    )

    /**
     * Three brands share this guide: the lookup maps "xiaomi", "redmi" and "poco" here. The lookup
     * matches its own string literals and never reads this first argument, so editing that value
     * does not change which devices select the guide.
     */
    private val XIAOMI = InstallGuide(
        "xiaomi",
        "Xiaomi / Redmi / POCO",
        "MIUI / HyperOS",
        "Settings → Privacy protection → Special permissions → Install unknown apps → " +
            "your browser → Allow. MIUI may scan the app and show an extra warning with a short " +
            "countdown — wait, then tap Install. HyperOS 2 may revoke this permission after use — " +
            "turn it back on if the install is blocked again.",
        "Settings \u2192 Privacy protection \u2192 Special permissions \u2192 Install unknown apps \u2192 " +
            "\u0c2e\u0c40 browser \u2192 Allow. MIUI \u0c2f\u0c3e\u0c2a\u0c4d\u200c\u0c28\u0c41 \u0c38\u0c4d\u0c15\u0c3e\u0c28\u0c4d \u0c1a\u0c47\u0c38\u0c3f \u0c1a\u0c3f\u0c28\u0c4d\u0c28 countdown \u0c24\u0c4b \u0c12\u0c15 \u0c05\u0c26\u0c28\u0c2a\u0c41 \u0c39\u0c46\u0c1a\u0c4d\u0c1a\u0c30\u0c3f\u0c15 \u0c1a\u0c42\u0c2a\u0c35\u0c1a\u0c4d\u0c1a\u0c41 \u2014 " +
            "\u0c15\u0c3e\u0c38\u0c47\u0c2a\u0c41 \u0c06\u0c17\u0c3f, \u0c24\u0c30\u0c4d\u0c35\u0c3e\u0c24 Install \u0c28\u0c4a\u0c15\u0c4d\u0c15\u0c02\u0c21\u0c3f. HyperOS 2 \u0c08 permission \u0c28\u0c41 \u0c12\u0c15\u0c38\u0c3e\u0c30\u0c3f \u0c35\u0c3e\u0c21\u0c3e\u0c15 \u0c24\u0c40\u0c38\u0c47\u0c2f\u0c35\u0c1a\u0c4d\u0c1a\u0c41 \u2014 " +
            "install \u0c2e\u0c33\u0c4d\u0c32\u0c40 \u0c06\u0c17\u0c3f\u0c24\u0c47 \u0c26\u0c3e\u0c28\u0c4d\u0c28\u0c3f \u0c2e\u0c33\u0c4d\u0c32\u0c40 \u0c06\u0c28\u0c4d \u0c1a\u0c47\u0c2f\u0c02\u0c21\u0c3f.",
    )

    /**
     * Two lookup keys reach this guide: "vivo" and "iqoo". Their branches are split apart in the
     * when block, so a new Vivo sub-brand needs its own branch or it falls through to GENERIC.
     */
    private val VIVO = InstallGuide(
        "vivo",
        "Vivo / iQOO",
        "Funtouch / OriginOS",
        "Allow \"Install unknown apps\" for your browser when asked; Vivo may show a scan — " +
            "tap \"Install anyway\".",
        "\u0c05\u0c21\u0c3f\u0c17\u0c3f\u0c28\u0c2a\u0c4d\u0c2a\u0c41\u0c21\u0c41 \u0c2e\u0c40 browser \u0c15\u0c4b\u0c38\u0c02 \"Install unknown apps\" \u0c28\u0c41 Allow \u0c1a\u0c47\u0c2f\u0c02\u0c21\u0c3f; " +
            "Vivo \u0c12\u0c15 scan \u0c1a\u0c42\u0c2a\u0c35\u0c1a\u0c4d\u0c1a\u0c41 \u2014 \"Install anyway\" \u0c28\u0c4a\u0c15\u0c4d\u0c15\u0c02\u0c21\u0c3f.",
    )

    /**
     * Three keys select this guide: "oppo", "oneplus" and "realme". The label lists three brands,
     * and each of them has a matching branch in the lookup.
     */
    private val OPPO = InstallGuide(
        "oppo",
        "Oppo / Realme / OnePlus",
        "ColorOS / OxygenOS",
        "Allow \"Install unknown apps\" for the browser when prompted; if it shows \"App scan\", " +
            "tap \"Install anyway\".",
        "\u0c05\u0c21\u0c3f\u0c17\u0c3f\u0c28\u0c2a\u0c4d\u0c2a\u0c41\u0c21\u0c41 browser \u0c15\u0c4b\u0c38\u0c02 \"Install unknown apps\" \u0c28\u0c41 Allow \u0c1a\u0c47\u0c2f\u0c02\u0c21\u0c3f; " +
            "\"App scan\" \u0c1a\u0c42\u0c2a\u0c3f\u0c38\u0c4d\u0c24\u0c47 \"Install anyway\" \u0c28\u0c4a\u0c15\u0c4d\u0c15\u0c02\u0c21\u0c3f.",
    )

    /**
     * Only the exact key "motorola" selects this guide. Any other brand named in its label
     * resolves to GENERIC unless a branch for that manufacturer string is added to the lookup.
     */
    private val MOTOROLA = InstallGuide(
        "motorola",
        "Motorola / Nokia / Pixel / stock Android",
        "stock Android",
        "Tap the file → \"Settings\" → turn on \"Allow from this source\" → back → Install. " +
            "Fewest extra warnings. On Pixel / Android 14+ if that toggle is greyed with " +
            "\"Restricted setting\", open App info → ⋮ → Allow restricted settings first.",
        "\u0c2b\u0c48\u0c32\u0c4d \u0c28\u0c4a\u0c15\u0c4d\u0c15\u0c02\u0c21\u0c3f \u2192 \"Settings\" \u2192 \"Allow from this source\" \u0c06\u0c28\u0c4d \u0c1a\u0c47\u0c2f\u0c02\u0c21\u0c3f \u2192 \u0c35\u0c46\u0c28\u0c15\u0c4d\u0c15\u0c3f \u2192 Install. " +
            "\u0c05\u0c26\u0c28\u0c2a\u0c41 \u0c39\u0c46\u0c1a\u0c4d\u0c1a\u0c30\u0c3f\u0c15\u0c32\u0c41 \u0c1a\u0c3e\u0c32\u0c3e \u0c24\u0c15\u0c4d\u0c15\u0c41\u0c35. " +
            "Pixel / Android 14+ \u0c32\u0c4b \u0c06 \u0c1f\u0c4b\u0c17\u0c41\u0c32\u0c4d \"Restricted setting\" \u0c05\u0c28\u0c3f \u0c2c\u0c42\u0c21\u0c3f\u0c26\u0c30\u0c02\u0c17\u0c41\u0c32\u0c4b \u0c09\u0c02\u0c1f\u0c47 \u0c2e\u0c41\u0c02\u0c26\u0c41\u0c17\u0c3e " +
            "App info \u2192 \u22ee \u2192 Allow restricted settings \u0c24\u0c46\u0c30\u0c35\u0c02\u0c21\u0c3f.",
    )

    /**
     * This is the fallback for null and for any manufacturer string without a branch, so its text
     * stays brand-neutral. It is last in the display list, after every specific guide.
     */
    private val GENERIC = InstallGuide(
        "generic",
        "Other / not sure",
        "",
        "If the file is blocked, tap \"Settings\" and turn on \"Allow from this source\", " +
            "then Install; if Play Protect warns, tap \"More details\" → \"Install anyway\" " +
            "(you may be asked for your fingerprint or PIN).",
        "\u0c2b\u0c48\u0c32\u0c4d \u0c2c\u0c4d\u0c32\u0c3e\u0c15\u0c4d \u0c05\u0c2f\u0c3f\u0c24\u0c47 \"Settings\" \u0c28\u0c4a\u0c15\u0c4d\u0c15\u0c3f \"Allow from this source\" \u0c06\u0c28\u0c4d \u0c1a\u0c47\u0c38\u0c3f, " +
            "\u0c24\u0c30\u0c4d\u0c35\u0c3e\u0c24 Install; Play Protect \u0c39\u0c46\u0c1a\u0c4d\u0c1a\u0c30\u0c3f\u0c38\u0c4d\u0c24\u0c47 \"More details\" \u2192 \"Install anyway\" " +
            "\u0c28\u0c4a\u0c15\u0c4d\u0c15\u0c02\u0c21\u0c3f (\u0c2e\u0c40 fingerprint \u0c32\u0c47\u0c26\u0c3e PIN \u0c05\u0c21\u0c17\u0c35\u0c1a\u0c4d\u0c1a\u0c41).",
    )

    // ——— All guides, in display order ———

    val all = listOf(SAMSUNG, XIAOMI, VIVO, OPPO, MOTOROLA, GENERIC)

    /**
     * Pick the manufacturer-specific guide for [manufacturer] (matched trimmed and case-insensitive).
     * Anything unknown or null falls through to [GENERIC].
     */
    fun forManufacturer(manufacturer: String?): InstallGuide {
        // Safe calls keep null as null, and null then matches no branch, giving GENERIC. Trimming
        // and lowercasing make " Samsung " become "samsung", so the match ignores padding and
        // case. Kotlin's lowercase() does not depend on the device locale, so the result does not
        // change with the user's language.
        val key = manufacturer?.trim()?.lowercase()
        // Matching is on whole strings, not prefixes. "redmi" returns XIAOMI, while a longer value
        // such as "samsung electronics" matches no branch and returns GENERIC. Adding a brand
        // means adding its lowercase string to a branch here. Giving a guide a new first argument
        // does not make any string select it.
        return when (key) {
            "samsung" -> SAMSUNG
            "xiaomi", "redmi", "poco" -> XIAOMI
            "vivo" -> VIVO
            "oppo", "oneplus", "realme" -> OPPO
            "motorola" -> MOTOROLA
            "iqoo" -> VIVO // iQOO is a Vivo sub-brand
            else -> GENERIC // safe default
        }
    }
}
