/*
 * Pointer handler where a long press calls shareDiagnostics on the given context, while plain taps
 * do nothing.
 */
package com.calsarex.camera.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.CameraBrowseTapGesture(context: Context) {
    detectTapGestures(onLongPress = { context.shareDiagnostics() })
}
