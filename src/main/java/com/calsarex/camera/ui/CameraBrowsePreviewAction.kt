/*
 * Function object that opens the preview by storing its photo in the shared preview state.
 */
package com.calsarex.camera.ui

import androidx.compose.runtime.MutableState
import com.calsarex.camera.ptp.CameraBrowser

private class CameraBrowsePreviewAction(
    private val photo: CameraBrowser.Photo,
    private val preview: MutableState<CameraBrowser.Photo?>,
) : () -> Unit {
    override fun invoke() {
        preview.value = photo
    }
}
