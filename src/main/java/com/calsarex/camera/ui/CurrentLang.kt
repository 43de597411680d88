package com.calsarex.camera.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.calsarex.camera.util.LangStore

/**
 * The chosen language code, following LangStore. It starts from the cached code, so the first
 * frame is already in the chosen language.
 */
@Composable
internal fun currentLang(): String {
    val context = LocalContext.current
    val store = remember { LangStore(context) }
    return store.lang.collectAsState(initial = LangStore.cached).value
}
