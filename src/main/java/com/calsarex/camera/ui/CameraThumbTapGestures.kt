package com.calsarex.camera.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.calsarex.camera.ptp.CameraBrowser

// Long press toggles the selection (not for auto photos), a tap opens the preview.
internal suspend fun PointerInputScope.cameraThumbTapGestures(
    photo: CameraBrowser.Photo,
    onToggle: () -> Unit,
    onPreview: () -> Unit,
) {
    // The auto check is repeated here, so a long press stays inert even if onToggle has no guard.
    detectTapGestures(
        onLongPress = { if (!photo.auto) onToggle() },
        onTap = { onPreview() },
    )
}
