/*
 * Unit tests for the PTP/IP connection rules: how discovered hosts are ordered and deduplicated,
 * strict IPv4 checks on typed addresses, and exact-length packet reads that tell an idle timeout
 * from one that cuts a packet short. They also cover the delay before retrying a failed event
 * channel and the per-transaction cap on stray packets and wire bytes. Each test builds its input
 * inline and shares no state with the others.
 */
package com.calsarex.camera.ptp

import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PtpIpRulesTest {

    @Test
    fun candidatesKeepValidHostsOncePerHostGatewayFirst() {
        val ordered = PtpIpCandidates.ordered(
            listOf(
                PtpIpCandidate("192.168.1.20", DiscoverySource.SUBNET_SWEEP),
                PtpIpCandidate("192.168.1.30", DiscoverySource.SSDP),
                PtpIpCandidate("camera.local", DiscoverySource.MDNS),
                PtpIpCandidate("192.168.1.20", DiscoverySource.MDNS),
                PtpIpCandidate("192.168.1.1", DiscoverySource.DHCP_GATEWAY),
            ),
        )
        assertEquals(
            listOf("192.168.1.1" to DiscoverySource.DHCP_GATEWAY, "192.168.1.30" to DiscoverySource.SSDP, "192.168.1.20" to DiscoverySource.SUBNET_SWEEP),
            ordered.map { it.host to it.source },
        )
    }

    @Test
    fun typedAddressesMustBeStrictDecimalIpv4() {
        // The padded address passes, so surrounding whitespace is trimmed before the check.
        listOf("192.168.0.1", " 10.0.0.0 ", "255.255.255.255").forEach { assertTrue(it, PtpIpCandidates.isValidIpv4(it)) }
        // Rejected in turn are three octets, an octet over 255, a leading zero, a port, a CIDR
        // suffix, letters, an empty octet and the empty string.
        listOf("192.168.0", "192.168.0.256", "192.168.01.1", "192.168.0.1:15740", "10.0.0.0/24", "a.b.c.d", "1..2.3", "")
            .forEach { assertFalse(it, PtpIpCandidates.isValidIpv4(it)) }
    }

    @Test
    fun packetsReadExactlyAndTellAMidPacketTimeoutFromAnIdleOne() {
        // Each bulk read consumes one scripted step: a ByteArray is delivered whole, an
        // IOException is thrown, and an empty queue returns -1 for end of stream. The single-byte
        // read throws, so only the bulk path can be used.
        fun stream(vararg steps: Any) = object : InputStream() {
            val q = ArrayDeque(steps.toList())
            override fun read(): Int = throw UnsupportedOperationException()
            override fun read(b: ByteArray, off: Int, len: Int): Int = when (val s = q.removeFirstOrNull()) {
                is ByteArray -> { s.copyInto(b, off); s.size }
                is IOException -> throw s
                else -> -1
            }
        }
        // Reads of 1 and then 3 bytes are joined into exactly 4.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), readPtpIpExact(stream(byteArrayOf(1), byteArrayOf(2, 3, 4)), 4))
        // A timeout before any byte arrives stays a plain SocketTimeoutException.
        assertThrows(SocketTimeoutException::class.java) { readPtpIpExact(stream(SocketTimeoutException()), 4) }
        // After 2 of 8 bytes, the same timeout becomes a partial-read exception that reports the 2
        // bytes already received.
        val partial = assertThrows(PtpIpPartialReadException::class.java) {
            readPtpIpExact(stream(byteArrayOf(1, 2), SocketTimeoutException()), 8)
        }
        assertEquals(2, partial.receivedBytes)
        // End of stream after 1 of 4 bytes is an IOException, not a short array.
        assertThrows(IOException::class.java) { readPtpIpExact(stream(byteArrayOf(1)), 4) }

        // The first argument false gives no delay at all, while true with 0 still gives 1 ms.
        assertNull(PtpIpEventPacing.failedChannelDelayMs(false, 16))
        assertEquals(1, PtpIpEventPacing.failedChannelDelayMs(true, 0))
    }

    @Test
    fun transactionBudgetCapsStrayPacketsAndWireBytes() {
        val budget = PtpIpTransactionBudget(maxStrayPackets = 1, maxWireBytes = 100)
        budget.record(payloadLen = 50, isStray = false)
        budget.record(payloadLen = 0, isStray = true)
        // With one stray allowed, the second stray packet breaks the budget.
        assertThrows(IOException::class.java) { budget.record(payloadLen = 0, isStray = true) }
        // A payload of 93 bytes alone breaks a 100-byte cap, so the counted wire size of a packet
        // is at least 8 bytes more than its payload.
        assertThrows(IOException::class.java) { PtpIpTransactionBudget(maxWireBytes = 100).record(93, false) }
    }
}
