package com.calsarex.camera.util

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

// Per-app locales go through AppCompat, which uses the platform locale manager on API 33+
// and its own stored locale list below that.
internal object AppCompatLocaleApplier : LocaleApplier {
    /**
     * A comma-separated tag list becomes one locale list; an empty string clears the per-app
     * override.
     */
    override fun apply(tag: String) = AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    override fun currentTags(): String = AppCompatDelegate.getApplicationLocales().toLanguageTags()
}
