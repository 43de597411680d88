package com.calsarex.camera.util

/** One Intent to try. */
data class SettingsIntentSpec(
    val action: String? = null,
    val packageName: String? = null,
    val className: String? = null,
    val packageData: Boolean = false
)
