/*
 * Function object that starts a download of a single photo by passing a one-element handle set,
 * along with the context, permission launcher, view model and pending set, to
 * downloadWithPermission.
 */
package com.calsarex.camera.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ptp.CameraBrowser

private class CameraBrowseDownloadAction(
    private val working: Boolean,
    private val loading: Boolean,
    private val disconnected: Boolean,
    private val photo: CameraBrowser.Photo,
    private val browseContext: Context,
    private val storagePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val vm: MainViewModel,
    private val pending: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        // The three flags are captured when the action is built, so this checks their values at
        // that moment rather than live state; any set flag makes the call a no-op.
        if (!working && !loading && !disconnected) {
            downloadWithPermission(browseContext, storagePermission, vm, pending, setOf(photo.handle))
        }
    }
}
