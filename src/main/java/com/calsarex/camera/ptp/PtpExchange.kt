package com.calsarex.camera.ptp

/** One PTP operation on a backend's transport: returns the response code and the data phase. */
fun interface PtpExchange {
    fun transact(op: Int, params: IntArray, dataIn: Boolean): Pair<Int, ByteArray>
}
