/*
 * Lets a MainViewModel's event-gallery opening be passed around as a plain no-argument function
 * value.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel

/** Bound reference to [MainViewModel.openEventGallery]. */
internal class OpenEventGalleryAction(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.openEventGallery()
    }

}
