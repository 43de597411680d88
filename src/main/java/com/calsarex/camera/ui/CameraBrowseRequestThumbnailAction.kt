/*
 * Function object that asks the view model's browser to fetch the thumbnail for its photo's
 * handle.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ptp.CameraBrowser

internal class CameraBrowseRequestThumbnailAction(
    private val vm: MainViewModel,
    private val photo: CameraBrowser.Photo,
) : () -> Unit {
    override fun invoke() {
        vm.browser.requestThumbnail(photo.handle)
    }
}
