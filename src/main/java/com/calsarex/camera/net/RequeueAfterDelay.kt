package com.calsarex.camera.net

import kotlinx.coroutines.delay

/** Re-queues the photo after a ten second pause. */
internal suspend fun UploadManager.requeueAfterDelay(id: String) {
    // If the coroutine is cancelled during this pause, requeue is never reached.
    delay(10_000L)
    requeue(id)
}
