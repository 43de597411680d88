package com.calsarex.camera.ptp

import java.io.IOException

/**
 * Per-transaction safety accumulator: bounds how many stray packets and how much wire traffic a
 * single response may consume.
 */
class PtpIpTransactionBudget(
    private val maxStrayPackets: Int = PTPIP_MAX_STRAY_PACKETS,
    private val maxWireBytes: Long = PTPIP_MAX_TRANSACTION_WIRE_BYTES,
) {
    private var strayPackets = 0
    private var wireBytes = 0L

    /** Account one received packet: its 8-byte header plus payload; [isStray] also counts it as a
     * discarded non-matching packet. */
    fun record(
        payloadLen: Int,
        isStray: Boolean,
    ) {
        // Negative lengths count as zero, so every packet adds at least its 8 header bytes; a
        // 100-byte payload adds 108.
        wireBytes += payloadLen.coerceAtLeast(0) + 8L
        if (wireBytes > maxWireBytes) {
            throw IOException("PTP-IP transaction wire budget exceeded")
        }
        // The byte ceiling is checked first, and the stray count only grows for stray packets.
        if (isStray && ++strayPackets > maxStrayPackets) {
            throw IOException("PTP-IP transaction received too many stray packets")
        }
    }
}
