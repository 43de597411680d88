/*
 * Full-screen, nearly opaque black layer that shows one photo's thumbnail scaled to fit within the
 * screen without cropping. Tapping anywhere on the layer sets the shared preview state to null.
 * When no thumbnail is loaded, a text placeholder appears in its place.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import com.calsarex.camera.ptp.CameraBrowser

@Composable
internal fun CameraBrowsePreviewOverlay(
    preview: MutableState<CameraBrowser.Photo?>,
    photo: CameraBrowser.Photo,
    s: AppStrings,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.94f))
            .clickable { preview.value = null },
        contentAlignment = Alignment.Center,
    ) {
        // Read once into a local so the null check and the Image call see the same value.
        val thumb = photo.thumb
        if (thumb != null) {
            Image(
                thumb,
                contentDescription = s.previewPhoto,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Without a thumbnail, RAW photos show the label RAW and all others show an ellipsis
            // character.
            Text(if (photo.isRaw) "RAW" else "\u2026", color = Color.White, fontSize = 24.sp)
        }
    }
}
