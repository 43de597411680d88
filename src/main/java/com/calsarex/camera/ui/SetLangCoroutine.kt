package com.calsarex.camera.ui

import com.calsarex.camera.util.LangStore

/** Persists the chosen language through [store]. */
private class SetLangCoroutine(
    private val store: LangStore,
    private val lang: String,
) {
    /**
     * The language string is stored exactly as given; nothing checks or trims it.
     */
    suspend fun execute() {
        store.setLang(lang)
    }
}
