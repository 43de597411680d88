package com.calsarex.camera.ui

/**
 * Only exact "te" selects Telugu; any other code falls back to English.
 */
fun appStrings(langCode: String): AppStrings =
    when (langCode) { "te" -> AppStrings.TE; else -> AppStrings.EN }
