package com.calsarex.camera.ptp

// Marks each declined reconnect shot as confirmed so it is not offered again; nothing is uploaded.
private suspend fun CameraBrowser.confirmDeclinedReconnects(handles: Set<Long>) {
    // An empty set still logs a "declined 0" line.
    for (handle in handles) markConfirmed(handle)
    PtpLog.browse("declined ${handles.size} pending reconnect shot(s); confirmed without upload")
}
