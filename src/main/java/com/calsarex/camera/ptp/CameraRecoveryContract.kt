package com.calsarex.camera.ptp

object CameraRecoveryContract {
    /** Card thumbnails kept decoded at once; older ones are dropped least recently used first. */
    const val MAX_CACHED_CARD_THUMBNAILS = 48
}
