package com.calsarex.camera.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.calsarex.camera.capture.CapturedPhoto

/* Item content of the photo grid: one PhotoTile per captured photo. */
internal class LazyItemsContent(
    private val items: List<*>,
    private val strings: AppStrings,
) {
    /**
     * Every element of items must be a CapturedPhoto, or this cast throws ClassCastException.
     */
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        PhotoTile(
            items[index] as CapturedPhoto,
            strings,
        )
    }
}
