package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel
import kotlin.jvm.internal.Lambda

/** All grid items share the default content type. */
internal class EventGalleryItemContentTypeLambda(private val items: List<MainViewModel.GalleryPhotoUi>) :
  Lambda<Any?>(1), (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // The lookup still throws on a bad index, though every type is null.
    items[index]
    return null
  }
}
