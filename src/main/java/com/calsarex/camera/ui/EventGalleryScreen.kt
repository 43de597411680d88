/*
 * Draws the selected event's gallery from vm.eventGallery, a single state that carries the photos,
 * the total, the not-landed list and the loading, refreshing and error flags. A header holds back,
 * the count and refresh; a warning panel with a retry lists uploads that haven't landed; then one
 * of an error, a spinner, an empty message or the photo grid fills the rest. The expanded state
 * holds the photo opened in the viewer; null means closed, and the viewer is drawn over the whole
 * column. Back and close both go through the same close callback once the viewer is shut.
 */
package com.calsarex.camera.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.net.GalleryPhotoDto
import com.calsarex.camera.ui.theme.Es

/**
 * The selected event's gallery as the server has it, page by page (the next page loads as the
 * grid nears its end), with photos sent from this phone marked, this phone's photos that haven't
 * landed yet with a retry, and a full-screen viewer.
 */
@Composable
fun EventGalleryScreen(
    vm: MainViewModel,
    modifier: Modifier = Modifier,
) {
    val lang = currentLang()
    val s = appStrings(lang)

    // Kept as a State, not just its value, because the grid cells are handed it and read it
    // themselves.
    val state = vm.eventGallery.collectAsState()
    val gallery = state.value
    // Handed to each grid cell; a non-null photo here opens the full-screen viewer drawn at the
    // end of the Box.
    val expanded = remember { mutableStateOf<GalleryPhotoDto?>(null) }
    // remember(vm) keeps the same callback object across recompositions, and builds a new one only
    // when the view model changes.
    val close = remember(vm) { EventGalleryCloseCallback(vm) }
    val refresh = remember(vm) { EventGalleryRefreshCallback(vm) }

    // Back closes the viewer first, then the gallery.
    BackHandler { if (expanded.value != null) expanded.value = null else close() }

    Box(modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Es.bgBase)
                .padding(horizontal = 12.dp, vertical = 12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = close, content = ComposableSingletonsEventGalleryScreen.backArrow)
                Column(Modifier.weight(1f)) {
                    ScreenTitle(s.galleryTitle, maxLines = 1)
                    Text(s.galleryCount(gallery.total), color = Es.textMuted, fontSize = 13.sp)
                }
                // Refresh is disabled while a refresh runs, so a second tap can't ask for another
                // reload on top of it.
                TextButton(onClick = refresh, enabled = !gallery.refreshing, content = ComposableSingletonsEventGalleryScreen.refreshArrow)
            }

            if (gallery.notLanded.isNotEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .background(Es.warning.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                ) {
                    Text(s.galleryNotLanded(gallery.notLanded.size), color = Es.warning, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // At most three filenames are shown, clipped to two lines, while the heading
                    // counts them all; e.g. five waiting photos give a count of 5 and three names.
                    Text(
                        gallery.notLanded.take(3).joinToString(", ") { it.filename },
                        color = Es.textSecondary,
                        fontSize = 13.sp,
                        maxLines = 2,
                    )
                    // The retry goes to the view model's retry of inactive uploads for the photos
                    // listed above.
                    TextButton(onClick = vm::retryInactiveUploads, content = ComposableSingletonsEventGalleryScreen.retryLabel)
                }
            }
            // The hint shows only when at least one listed photo came from this phone.
            if (gallery.photos.any { it.fromThisPhone }) {
                Text(s.galleryFromThisPhone, color = Es.textMuted, fontSize = 12.sp)
            }
            // A failed reload keeps the photos already listed, and says so above them.
            if (gallery.photos.isNotEmpty() && gallery.error != null) {
                Text(s.galleryLoadFailed, color = Es.error, fontSize = 13.sp)
            }
            Spacer(Modifier.height(6.dp))

            // Branch order decides what an empty list shows: an error wins over loading, loading
            // shows a spinner, and otherwise the empty text shows. A non-empty list always goes to
            // the grid, whatever the flags say.
            when {
                gallery.photos.isEmpty() && gallery.error != null -> Column(Modifier.fillMaxWidth().padding(24.dp)) {
                    Text(s.galleryLoadFailed, color = Es.error, fontSize = 15.sp)
                    TextButton(onClick = refresh, content = eventGalleryTryAgainContent(s))
                }
                gallery.photos.isEmpty() && gallery.loading -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Es.gold)
                }
                gallery.photos.isEmpty() -> Column(Modifier.fillMaxWidth().padding(24.dp)) {
                    Text(s.galleryEmpty, color = Es.textSecondary, fontSize = 15.sp, lineHeight = 21.sp)
                    TextButton(onClick = refresh, content = ComposableSingletonsEventGalleryScreen.emptyRefreshArrow)
                }
                else -> LazyVerticalGrid(GridCells.Adaptive(minSize = 104.dp), Modifier.fillMaxWidth().weight(1f)) {
                    // Adaptive cells fit as many columns as keep each at least 104dp wide; e.g. a
                    // 360dp screen less 24dp of padding gives 336dp, so 3 columns of 112dp. Keys
                    // are photo ids, so cells keep their state as pages arrive.
                    val items = gallery.photos
                    items(
                        count = items.size,
                        key = EventGalleryItemKeyLambda({ _, ui -> ui.photo.id }, items),
                        span = EventGalleryItemSpanLambda({ _, _, _ -> GridItemSpan(1) }, items),
                        contentType = EventGalleryItemContentTypeLambda(items),
                        itemContent = eventGalleryGridItemContent(items, vm, state, expanded),
                    )
                    // A further page on its way shows as a spinner across the grid's last line.
                    if (gallery.loading) {
                        // maxLineSpan makes the spinner take a whole row on its own, whatever the
                        // column count.
                        item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsEventGalleryScreen.loadingMoreSpinner)
                    }
                }
            }
        }

        // Drawn after the Column inside the same Box, so the viewer covers the gallery while a
        // photo is expanded.
        expanded.value?.let { photo -> FullImageViewer(photo) { expanded.value = null } }
    }
}

/** The photo at full size over black, with a close button. */
@Composable
private fun FullImageViewer(photo: GalleryPhotoDto, onClose: () -> Unit) {
    // Keyed on the photo id, so opening another photo restarts the load from Loading. The full URL
    // is tried first and then the thumbnail; no URL, or a null from the loader, ends in Failed.
    val image by produceState<RemoteBitmapState>(RemoteBitmapState.Loading, photo.id) {
        val url = photo.fullUrl ?: photo.thumbUrl
        value = url?.let { loadRemoteBitmap(it, full = true) }?.let { RemoteBitmapState.Loaded(it) }
            ?: RemoteBitmapState.Failed
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        when (val state = image) {
            is RemoteBitmapState.Loaded ->
                Image(state.bitmap, photo.filename, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            RemoteBitmapState.Loading -> CircularProgressIndicator(color = Es.gold)
            // On failure the filename stands in for the picture, so the viewer is never blank.
            RemoteBitmapState.Failed -> Text(photo.filename, color = Color.White, fontSize = 15.sp)
        }
        // Drawn after the image, so the close button stays on top at the top-end corner in every
        // state.
        TextButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            content = ComposableSingletonsEventGalleryScreen.closeCross,
        )
    }
}
