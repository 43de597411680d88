package com.calsarex.camera.ptp

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * A packet read timed out only after some bytes of that same packet had been consumed. Kept
 * distinct from an idle socket timeout, which happens before any bytes arrive.
 */
class PtpIpPartialReadException(
    val receivedBytes: Int,
    val expectedBytes: Int,
    cause: SocketTimeoutException,
) : IOException("PTP-IP timed out mid-packet ($receivedBytes/$expectedBytes bytes)", cause)
