package com.calsarex.camera.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.net.GalleryPhotoDto

/** Content of one gallery grid cell. */
internal fun eventGalleryGridItemContent(
  items: List<MainViewModel.GalleryPhotoUi>,
  vm: MainViewModel,
  state: State<MainViewModel.EventGalleryUi>,
  expanded: MutableState<GalleryPhotoDto?>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
  val ui = items[index]
  // Request the next page once the grid gets close to the last loaded photo
  if (index >= (state.value.photos.lastIndex - 6) && state.value.hasMore) {
    // Keyed on index, so each near-end cell requests once; hasMore stops requests after the last
    // page. Example: 20 photos, lastIndex 19, cells 13 and up trigger it.
    LaunchedEffect(index) { vm.loadMoreEventGallery() }
  }
  GalleryTile(ui, remember(ui) { { expanded.value = ui.photo } })
}
