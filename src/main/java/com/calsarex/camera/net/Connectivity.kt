package com.calsarex.camera.net

import kotlinx.coroutines.flow.StateFlow

/**
 * Network availability as the upload queue sees it; [NetworkMonitor] is the platform one.
 */
interface Connectivity {
    val online: StateFlow<Boolean>

    /** Called on each offline → online transition. */
    var onReconnect: (() -> Unit)?
}
