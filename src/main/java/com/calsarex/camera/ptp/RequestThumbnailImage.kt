package com.calsarex.camera.ptp

internal fun requestThumbnailImage(raw: ByteArray): androidx.compose.ui.graphics.ImageBitmap? =
    // Decodes the requested thumbnail at 240px.
    com.calsarex.camera.util.Thumbnails.fromBytes(raw, 240)
