/*
 * Suspending wrapper that passes url and the full flag unchanged to GalleryImageCache.load.
 */
package com.calsarex.camera.ui

internal suspend fun loadRemoteBitmap(url: String, full: Boolean) =
  GalleryImageCache.load(url, full)
