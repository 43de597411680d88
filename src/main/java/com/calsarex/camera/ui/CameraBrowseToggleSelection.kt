/*
 * Function object that flips one photo's membership in the shared selection set.
 */
package com.calsarex.camera.ui

import androidx.compose.runtime.MutableState
import com.calsarex.camera.ptp.CameraBrowser

private class CameraBrowseToggleSelection(
    private val photo: CameraBrowser.Photo,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        val updated: Set<Long>
        if (selected.value.contains(photo.handle)) {
            updated = selected.value - photo.handle
        } else {
            updated = selected.value + photo.handle
        }

        // Assigning a new set instance is what makes the change visible to state readers.
        selected.value = updated
    }
}
