package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [MainViewModel.openEventGallery]. */
internal class OpenEventGalleryAction(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "openEventGallery", "openEventGallery()V", 0), Function0<Unit> {
    /**
     * The cast throws ClassCastException if the constructor received anything but a MainViewModel.
     */
    override fun invoke() {
        (receiver as MainViewModel).openEventGallery()
    }

}
