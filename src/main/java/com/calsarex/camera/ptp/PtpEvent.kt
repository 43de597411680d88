package com.calsarex.camera.ptp

/** Asynchronous PTP EVENT. */
data class PtpEvent(val code: Int, val param1: Long)
