package com.calsarex.camera.ptp

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Thirty seconds to answer the USB dialog; on expiry the request is cancelled.
 */
const val USB_PERMISSION_TIMEOUT_MS = 30_000L

/** Runs the permission request, giving null if no answer arrives within [timeoutMs]. */
suspend fun awaitUsbPermission(
    timeoutMs: Long = USB_PERMISSION_TIMEOUT_MS,
    request: suspend () -> Boolean
): Boolean? = withTimeoutOrNull(timeoutMs) { request() }
