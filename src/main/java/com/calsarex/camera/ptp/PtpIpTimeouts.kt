package com.calsarex.camera.ptp

/** Socket timeout milliseconds for PTP-IP dial phases. */
data class PtpIpTimeouts(
    val connectMs: Int = 8_000,
    val commandReadMs: Int = 30_000,
    val eventHandshakeMs: Int = 8_000,
)
