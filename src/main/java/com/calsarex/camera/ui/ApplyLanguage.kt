/*
 * Saves the chosen language through the store's setLang, suspending until done.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.util.LangStore

internal suspend fun applyLanguage(store: LangStore, lang: String) {
    store.setLang(lang)
}
