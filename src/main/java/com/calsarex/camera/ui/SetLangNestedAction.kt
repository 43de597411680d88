package com.calsarex.camera.ui

import com.calsarex.camera.util.LangStore
import kotlinx.coroutines.CoroutineScope

// Stores the language picked in the nested selector
internal class SetLangNestedAction(
    private val langStore: LangStore,
    private val lang: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Same behaviour as SetLangAction; lang is fixed when the action is built.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        langStore.setLang(lang)
    }

}
