/*
 * Renders one cell of a lazy grid of camera photos by index, connecting the thumbnail's callbacks
 * to shared selection, preview and pending-download states and to the view model. Selection is a
 * set of photo handles that is replaced on each toggle, and auto photos are never toggled.
 * Download gets a busy flag combining working, loading and disconnected, plus a callback that
 * stores the photo in pendingDownloadState.
 */
package com.calsarex.camera.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ptp.CameraBrowser

class CameraBrowseItemContent(
    private val items: List<CameraBrowser.Photo>,
    private val strings: AppStrings,
    private val selectedState: MutableState<Set<Long>>,
    private val vm: MainViewModel,
    private val working: Boolean,
    private val loading: Boolean,
    private val disconnected: Boolean,
    private val browseContext: Context,
    private val storagePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val previewState: MutableState<CameraBrowser.Photo?>,
    private val pendingDownloadState: MutableState<CameraBrowser.Photo?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The index must be within items' bounds, or this lookup throws.
        val photo = items[i]
        CameraThumb(
            photo = photo,
            strings = strings,
            selected = photo.handle in selectedState.value,
            onToggle = {
                if (!photo.auto) {
                    // A new set is assigned rather than mutated, so the state sees a changed
                    // value; for example {3, 7} toggling 7 gives {3}, and toggling 5 gives {3, 7,
                    // 5}.
                    selectedState.value =
                        if (photo.handle in selectedState.value) {
                            selectedState.value - photo.handle
                        } else {
                            selectedState.value + photo.handle
                        }
                }
            },
            onPreview = { previewState.value = photo },
            onUpload = {
                vm.uploadPhoto(
                    photo,
                )
            },
            onDownload = {
                download(
                    busy = working || loading || disconnected,
                    photo = photo,
                    context = browseContext,
                    launcher = storagePermission,
                    onNeedPermission = { pendingDownloadState.value = photo },
                    onCommit = vm::downloadSelected,
                )
            },
        )
    }
}
