package com.calsarex.camera.ptp

import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException

// Shared safety invariants for PTP-IP framing.

/** Exactly [n] bytes, or a closed-stream IOException. read() alone may return short on TCP/wifi. */
fun readPtpIpExact(input: InputStream, n: Int): ByteArray {
    val buf = ByteArray(n)
    var off = 0
    while (off < n) {
        val got = try {
            input.read(buf, off, n - off)
        } catch (e: SocketTimeoutException) {
            // Bytes already taken leave the stream inside a packet, so that timeout is reported
            // apart from an idle timeout that hit before the first byte.
            if (off > 0) throw PtpIpPartialReadException(off, n, e)
            throw e
        }
        // read() returns -1 at end of stream; added to off, it would step backwards and the loop
        // would never end.
        if (got < 0) throw IOException("PTP-IP stream closed")
        off += got
    }
    return buf
}

/** Cap on stray packets per transaction. */
const val PTPIP_MAX_STRAY_PACKETS = 4

/** Total wire-byte ceiling for one transaction. */
const val PTPIP_MAX_TRANSACTION_WIRE_BYTES: Long = 220L * 1024 * 1024
