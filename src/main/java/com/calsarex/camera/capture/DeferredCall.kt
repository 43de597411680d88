package com.calsarex.camera.capture

import com.calsarex.camera.net.SpillStore
import com.calsarex.camera.net.UploadManager

import java.io.File

import x5.e_2

import z5.m0_2

/**
 * Zero-argument callback that, depending on [kind], runs one of several deferred calls on [target].
 */
internal class DeferredCall(
    val target: Any,
    val kind: Int,
) : () -> Any? {
    /**
     * Kinds other than 0, 1 and 2 all take the last branch; a target of the wrong type throws
     * ClassCastException.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> CaptureService.runDeferred(target as CaptureService); 1 -> SpillStore.runDeferred(target as File)
        2 -> UploadManager.runDeferred(target as UploadManager); else -> m0_2.d(target as e_2, target.j)
    }
}
