package com.calsarex.camera.ptp

/**
 * Ingest thumbnails use 200px, smaller than the 240px requested ones.
 */
internal fun ingestThumbnail(bytes: ByteArray): androidx.compose.ui.graphics.ImageBitmap? =
    // Decodes a 200px thumbnail for a newly ingested shot.
    com.calsarex.camera.util.Thumbnails.fromBytes(bytes, 200)
