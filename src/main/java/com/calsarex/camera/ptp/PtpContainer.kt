package com.calsarex.camera.ptp

// One PTP container: type, code, transaction id, payload and overshoot bytes.
class PtpContainer(val type: Int, val code: Int, val tid: Int, val payload: ByteArray, val overshoot: ByteArray)
