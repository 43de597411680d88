/*
 * Wraps a fixed language code as a suspending action that saves it.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.util.LangStore
import kotlinx.coroutines.CoroutineScope

internal class SetLangAction(private val langStore: LangStore, private val lang: String) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        langStore.setLang(lang)
    }
}
