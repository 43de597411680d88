/*
 * Wraps a MainViewModel as a no-argument function whose every call closes the event gallery.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel

/** Bound reference to [MainViewModel.closeEventGallery]. */
internal class EventGalleryCloseCallback(private val receiver: MainViewModel) : () -> Unit {
  override fun invoke() = receiver.closeEventGallery()
}
