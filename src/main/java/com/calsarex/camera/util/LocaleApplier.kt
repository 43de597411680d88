package com.calsarex.camera.util

/** Applies and reads the per-app locale; [AppCompatLocaleApplier] is the app's one. */
internal interface LocaleApplier {
    fun apply(tag: String)
    fun currentTags(): String
}
