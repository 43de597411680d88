package com.calsarex.camera.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.calsarex.camera.MainViewModel
import kotlin.jvm.internal.Lambda

/** Maps a grid index to the span of the photo at that index. */
internal class EventGalleryItemSpanLambda(
  private val span: (LazyGridItemSpanScope, Int, MainViewModel.GalleryPhotoUi) -> GridItemSpan,
  private val items: List<MainViewModel.GalleryPhotoUi>,
) : Lambda<GridItemSpan>(2), (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The scope passes through unchanged so span can read line sizes; index must be a valid index into
   * items or this throws.
   */
  override fun invoke(
    scope: LazyGridItemSpanScope,
    index: Int,
  ): GridItemSpan = span.invoke(scope, index, items[index])
}
