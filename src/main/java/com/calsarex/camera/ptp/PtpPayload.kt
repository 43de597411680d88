package com.calsarex.camera.ptp

/**
 * A bulk PTP data-phase payload together with any overshoot bytes that were
 * read past it, kept separate so callers can inspect them.
 */
internal class PtpPayload(val bytes: ByteArray, val overshoot: ByteArray)
