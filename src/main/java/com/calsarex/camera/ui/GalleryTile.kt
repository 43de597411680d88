/*
 * Renders one gallery photo as a square, clipped, clickable tile. The bitmap loads asynchronously
 * through produceState and is tracked as a RemoteBitmapState. The tile shows the image only once
 * the state is Loaded. Otherwise it shows the file name.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ui.theme.Es

/**
 * One square cell of the event gallery: the photo's thumbnail (its file name until it arrives or
 * when it can't), with a phone mark on photos sent from this phone.
 */
@Composable
fun GalleryTile(ui: MainViewModel.GalleryPhotoUi, onClick: () -> Unit) {
    // Prefers the thumbnail URL and falls back to the full one. When both are null, no load is
    // tried.
    val url = ui.photo.thumbUrl ?: ui.photo.fullUrl
    // Keyed on url, so the load restarts when the tile is reused for another photo. The call
    // passes full = false even when only fullUrl is present. A null url or a null result both end
    // in Failed.
    val image by produceState<RemoteBitmapState>(RemoteBitmapState.Loading, url) {
        value = url?.let { loadRemoteBitmap(it, full = false) }?.let { RemoteBitmapState.Loaded(it) }
            ?: RemoteBitmapState.Failed
    }
    Box(
        Modifier
            .padding(2.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(6.dp))
            .background(Es.bgRaised)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // Loading and Failed share this branch, so the file name stands in both while waiting and
        // after a failure.
        when (val state = image) {
            is RemoteBitmapState.Loaded ->
                Image(state.bitmap, ui.photo.filename, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else -> Text(ui.photo.filename, color = Es.textMuted, fontSize = 10.sp, maxLines = 2, modifier = Modifier.padding(4.dp))
        }
        // Drawn after the image inside the Box, so the mark sits on top of it in the bottom-right
        // corner.
        if (ui.fromThisPhone) {
            Text(
                "📱",
                fontSize = 12.sp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .background(Es.bgSurface.copy(alpha = 0.8f), RoundedCornerShape(4.dp)),
            )
        }
    }
}
