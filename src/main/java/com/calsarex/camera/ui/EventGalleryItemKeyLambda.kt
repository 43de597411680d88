package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel
import kotlin.jvm.internal.Lambda

/** Maps a grid index to the key of the photo at that index. */
internal class EventGalleryItemKeyLambda(
  private val key: (Int, MainViewModel.GalleryPhotoUi) -> Any,
  private val items: List<MainViewModel.GalleryPhotoUi>,
) : Lambda<Any>(1), (Int) -> Any {
  /**
   * Reads items[p1] directly, so the grid's item count must match items.size or this throws.
   */
  override fun invoke(p1: Int): Any = key.invoke(p1, items[p1])
}
