package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel
import kotlin.jvm.internal.Lambda

/** Maps a grid index to the key of the photo at that index. */
internal class EventGalleryItemKeyLambda(
  private val key: (Int, MainViewModel.GalleryPhotoUi) -> Any,
  private val items: List<MainViewModel.GalleryPhotoUi>,
) : Lambda<Any>(1), (Int) -> Any {
  /**
   * Reads items[index] directly, so the grid's item count must match items.size or this throws.
   */
  override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
