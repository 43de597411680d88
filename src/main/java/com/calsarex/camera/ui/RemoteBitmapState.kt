/*
 * Holds a remote image load's outcome: still loading, loaded with an ImageBitmap, or failed.
 */
package com.calsarex.camera.ui

import androidx.compose.ui.graphics.ImageBitmap

/** State of a remote-image load. */
sealed interface RemoteBitmapState {
    data object Loading : RemoteBitmapState
    data class Loaded(val bitmap: ImageBitmap) : RemoteBitmapState
    data object Failed : RemoteBitmapState
}
