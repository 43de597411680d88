/*
 * Builds the candidate list for a target in two steps. It resolves the manufacturer through
 * OemHints, then picks at most one brand-specific spec keyed on hint.key, and then appends the
 * generic action specs for that target.
 */
package com.calsarex.camera.util

/**
 * Which settings pages to try for a given target, in order — most specific
 * first: the manufacturer's own activity where one is known, then the
 * generic Android settings actions.
 */
object SettingsIntentTable {

    private const val WIRELESS = "android.settings.WIRELESS_SETTINGS"
    private const val APP_DETAILS = "android.settings.APPLICATION_DETAILS_SETTINGS"
    private const val TETHER = "android.settings.TETHER_SETTINGS"
    private const val GENERAL = "android.settings.SETTINGS"

    fun candidates(manufacturer: String?, target: SettingTarget): List<SettingsIntentSpec> {
        val hint = OemHints.forManufacturer(manufacturer)
        val specific = when (target) {
            // A spec is produced only when the hint carries settingsActivity, which only the
            // Xiaomi group does; otherwise this yields an empty list.
            SettingTarget.OTG -> hint.settingsActivity?.let { (pkg, cls) ->
                SettingsIntentSpec(packageName = pkg, className = cls)
            }

            // The match is on hint.key strings, so these must stay identical to the keys in
            // OemHints. Motorola and generic get no spec, and Samsung gets an action instead of a
            // component.
            SettingTarget.AUTOSTART -> when (hint.key) {
                "xiaomi" -> SettingsIntentSpec(
                    packageName = "com.miui.securitycenter",
                    className = "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
                "oppo" -> SettingsIntentSpec(
                    packageName = "com.coloros.safecenter",
                    className = "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                )
                "vivo" -> SettingsIntentSpec(
                    packageName = "com.vivo.permissionmanager",
                    className = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                )
                "samsung" -> SettingsIntentSpec(
                    action = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"
                )
                else -> null
            }

            // Hotspot has no OEM-specific activity; only the generic actions below apply.
            SettingTarget.HOTSPOT -> null
        }.let { if (it != null) listOf(it) else emptyList() }

        val generic = when (target) {
            SettingTarget.HOTSPOT -> listOf(
                SettingsIntentSpec(action = TETHER),
                SettingsIntentSpec(action = WIRELESS),
                SettingsIntentSpec(action = GENERAL)
            )
            // packageData = true flags that this action needs the app's own package passed as its
            // data.
            SettingTarget.AUTOSTART -> listOf(
                SettingsIntentSpec(action = APP_DETAILS, packageData = true),
                SettingsIntentSpec(action = GENERAL)
            )
            SettingTarget.OTG -> listOf(SettingsIntentSpec(action = GENERAL))
        }

        // distinct compares the data-class fields and keeps the first occurrence in order. For
        // example, Xiaomi OTG gives the MiuiOtgSettingsActivity component, followed by the
        // SETTINGS action.
        return (specific + generic).distinct()
    }
}
