/*
 * Holds feedMutex while replacing feed entries with their transformed copies, so that updates that
 * also lock feedMutex cannot overwrite one another.
 */
package com.calsarex.camera.net

import com.calsarex.camera.capture.CapturedPhoto

import kotlinx.coroutines.sync.withLock

internal suspend fun UploadManager.update(id: String, transform: (CapturedPhoto) -> CapturedPhoto) {
    feedMutex.withLock {
        // An unknown id leaves the list unchanged, and every entry with a duplicate id is
        // transformed.
        _feed.value = _feed.value.map { if (it.id == id) transform(it) else it }
    }
}
