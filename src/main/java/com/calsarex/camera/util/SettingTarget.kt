package com.calsarex.camera.util

/** The settings page a [SettingsIntentTable] lookup is for. */
enum class SettingTarget {
    OTG,
    AUTOSTART,
    HOTSPOT,
}
