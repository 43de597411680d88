/*
 * Saves the chosen language through the given LangStore and suspends until setLang returns.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.util.LangStore

internal suspend fun applyLang(
    langStore: LangStore,
    lang: String,
) {
    langStore.setLang(lang)
}
