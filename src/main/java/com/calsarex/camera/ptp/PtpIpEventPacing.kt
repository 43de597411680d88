package com.calsarex.camera.ptp

object PtpIpEventPacing {
    /**
     * Pause for a poll on a failed event channel, so a polling loop does not spin; null while
     * the channel is healthy. The pause is the poll's own timeout, at least 1 ms.
     */
    fun failedChannelDelayMs(failed: Boolean, timeoutMs: Int): Int? =
        if (failed) timeoutMs.coerceAtLeast(1) else null
}
