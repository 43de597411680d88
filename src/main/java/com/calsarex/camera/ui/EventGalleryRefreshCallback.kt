/*
 * Wraps a MainViewModel as a no-argument function whose every call refreshes the event gallery.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel

/** Bound reference to [MainViewModel.refreshEventGallery]. */
internal class EventGalleryRefreshCallback(private val receiver: MainViewModel) : () -> Unit {
  override fun invoke() = receiver.refreshEventGallery()
}
