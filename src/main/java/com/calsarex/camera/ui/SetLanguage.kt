/*
 * Saves the chosen language through LangStore; callers must be in a coroutine.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.util.LangStore

private suspend fun setLanguage(store: LangStore, lang: String) {
    store.setLang(lang)
}
