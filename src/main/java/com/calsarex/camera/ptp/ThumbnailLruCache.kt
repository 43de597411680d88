package com.calsarex.camera.ptp

import androidx.compose.ui.graphics.ImageBitmap

// Access-ordered LRU thumbnail cache keyed by Long, capped at 48 entries: `put` evicts the
// least-recently-used entry once the cap is exceeded.
private class ThumbnailLruCache : LinkedHashMap<Long, ImageBitmap>(49, 0.75f, true) {
    /**
     * Checked after each insert, so the 49th entry evicts the eldest, and get() also refreshes
     * recency.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ImageBitmap>?): Boolean = size > 48
}
