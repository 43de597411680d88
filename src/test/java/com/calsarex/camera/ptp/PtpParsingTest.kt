/*
 * Unit tests for PTP dataset parsing and container handling. They cover DeviceInfo and ObjectInfo
 * decoding, strict and lenient object-handle arrays, and Canon EOS event records. They also cover
 * rebuilding containers from split reads with the leftover bytes carried forward, matching
 * responses to their transaction, and events read from the interrupt endpoint. Inputs are written
 * with Le, which produces the little-endian layout the parsers read, so each test's bytes can be
 * traced field by field.
 */
package com.calsarex.camera.ptp

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Little-endian builder for PTP datasets. */
internal class Le {
    private val out = ByteArrayOutputStream()
    /**
     * Writes the low 16 bits little-endian, so 0x1001 becomes the bytes 01 10.
     */
    fun u16(v: Int) = apply { out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v.toShort()).array()) }
    /**
     * Takes a Long so unsigned values above Int.MAX_VALUE, such as 0xFFFFFFF0, can be written.
     * toInt keeps the low 32 bits.
     */
    fun u32(v: Long) = apply { out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v.toInt()).array()) }
    /**
     * PTP string: one count byte that includes the terminator, then UTF-16LE code units, then
     * 0x0000. For example, "ext" becomes 04, 65 00 78 00 74 00, 00 00, which is 9 bytes. An empty
     * string is the single byte 0 with no terminator.
     */
    fun str(s: String) = apply {
        if (s.isEmpty()) { out.write(0); return@apply }
        out.write(s.length + 1); s.forEach { u16(it.code) }; u16(0)
    }
    /**
     * An array is a u32 element count followed by the elements, so u16s() writes only four zero
     * bytes.
     */
    fun u16s(vararg v: Int) = apply { u32(v.size.toLong()); v.forEach { u16(it) } }
    fun bytes(): ByteArray = out.toByteArray()
}

@RunWith(RobolectricTestRunner::class)
class PtpParsingTest {

    @Test
    fun deviceInfoReadsOperationsEventsAndNamesAndFallsBackToEmptyWhenTruncated() {
        // Fields in standard DeviceInfo order: standard version, vendor extension id and version,
        // extension description, functional mode, then five arrays (operations, events,
        // properties, capture formats, image formats), then manufacturer, model, version and
        // serial.
        val data = Le().u16(100).u32(6).u16(100).str("ext").u16(0)
            .u16s(0x1001, 0x101B, 0x9116).u16s(0x4002).u16s().u16s().u16s(0x3801)
            .str(" Canon Inc. ").str("Canon EOS R5").str("1.8.1").str("0123").bytes()
        val info = PtpParse.deviceInfo(data)
        // The padded manufacturer comes back trimmed.
        assertEquals("Canon Inc.", info.manufacturer)
        assertEquals("Canon EOS R5", info.model)
        assertEquals("1.8.1", info.version)
        assertEquals(setOf(0x1001, 0x101B, 0x9116), info.operationsSupported)
        assertEquals(setOf(0x4002), info.eventsSupported)
        // Twelve bytes cover 2+4+2 bytes of fixed fields and then only 4 bytes of the 9-byte
        // description string. The whole result falls back to empty values rather than a partial
        // parse.
        assertEquals(PtpDeviceInfo("", "", "", emptySet(), emptySet()), PtpParse.deviceInfo(data.copyOf(12)))
    }

    @Test
    fun objectInfoReadsFormatUnsignedSizeNameAndDate() {
        // Standard ObjectInfo order: storage id, format, protection, compressed size, thumb
        // format, seven u32 fields, association type and description, sequence number, then
        // filename, capture date, modified date and keywords.
        fun dataset(name: String, date: String) = Le().u32(0x10001).u16(0x3801).u16(0).u32(0xFFFF_FFF0L)
            .u16(0x3808).u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u16(0).u32(0).u32(0)
            .str(name).str(date).str("").str("").bytes()
        // The size 0xFFFFFFF0 is read unsigned, as 4294967280 rather than -16.
        assertEquals(
            PtpObjectInfo(0x3801, 0xFFFF_FFF0L, "IMG_0001.JPG", "20240101T120000"),
            PtpParse.objectInfo(dataset("IMG_0001.JPG", "20240101T120000")),
        )
        // An empty name gets a generated name starting with IMG_, and an empty date gives null.
        val unnamed = PtpParse.objectInfo(dataset("", ""))
        assertNull(unnamed.captureDate)
        assert(unnamed.filename.startsWith("IMG_")) { unnamed.filename }
        // Unlike deviceInfo, a 10-byte dataset that is too short throws instead of defaulting.
        assertThrows(Exception::class.java) { PtpParse.objectInfo(ByteArray(10)) }
    }

    @Test
    fun objectHandlesNeedOkAndAnExactLength() {
        // A count of 2, then two handles. The second handle, 0xFFFFC001, must come back unsigned.
        val data = Le().u32(2).u32(0x10).u32(0xFFFFC001L).bytes()
        assertArrayEquals(longArrayOf(0x10, 0xFFFFC001L), parseSuccessfulObjectHandles(0x2001, data))
        // Any response code other than 0x2001 fails, even when the data parses.
        assertThrows(IOException::class.java) { parseSuccessfulObjectHandles(0x2019, data) }
        // The data must be exactly 4 + 4 × count bytes, which is 12 here, so trailing bytes fail
        // too.
        assertThrows(IOException::class.java) { parseSuccessfulObjectHandles(0x2001, data + ByteArray(4)) }
        assertThrows(IOException::class.java) { parseSuccessfulObjectHandles(0x2001, ByteArray(3)) }
        // The lenient parser reads only whole slots.
        assertArrayEquals(longArrayOf(0x10), PtpParse.objectHandles(data.copyOf(9)))
        // A count far past the data is read as the whole slots that follow.
        assertArrayEquals(longArrayOf(0x10), PtpParse.objectHandles(Le().u32(Int.MAX_VALUE.toLong()).u32(0x10).bytes()))
    }

    @Test
    fun canonEventsCollectObjectAddedHandlesAndStopAtMalformedRecords() {
        // Each record is a u32 size that includes the 8-byte size-and-type header, a u32 type,
        // then the payload. The 0xC1A7 record's handle 0x9002 is collected, and its trailing zero
        // is not. The size-4 record stops parsing before its type is recorded.
        val data = Le().u32(12).u32(0xC181).u32(0x9001)
            .u32(8).u32(0xC189)
            .u32(16).u32(0xC1A7).u32(0x9002).u32(0)
            .u32(12).u32(0xC181).u32(0) // handle 0 is not a handle
            .u32(4).u32(0xC181).u32(0x9003) // size below the header ends parsing
            .bytes()
        val events = PtpParse.canonEosEvents(data)
        assertEquals(listOf(0x9001L, 0x9002L), events.newHandles)
        // The types are listed for every well-formed record, including the 8-byte one with no
        // payload and the one whose handle 0 was skipped.
        assertEquals(listOf(0xC181, 0xC189, 0xC1A7, 0xC181), events.typesSeen)
    }

    @Test
    fun containersAreAssembledAcrossSplitReadsAndResponsesMatchTheirTransaction() {
        // Container header: u32 length, u16 type, u16 code, u32 transaction id. The response is 12
        // bytes, type 3, tid 7. The event is 16 bytes, type 4, with one parameter, 0x55.
        val response = Le().u32(12).u16(3).u16(0x2001).u32(7).bytes()
        val event = Le().u32(16).u16(4).u16(0x4002).u32(0).u32(0x55).bytes()
        val wire = response + event
        var pos = 0
        // Reads of 5 bytes at most: the header spans reads and the event follows in the carry.
        val reader: (ByteArray) -> Int = { dst ->
            val n = minOf(5, wire.size - pos, dst.size); wire.copyInto(dst, 0, pos, pos + n); pos += n; n
        }
        // With 5-byte reads, the third read passes the response's 12 bytes, and the event bytes
        // already read come back in overshoot.
        val first = assemblePtpContainer(ByteArray(64), reader)!!
        assertEquals(3, first.type); assertEquals(0x2001, first.code); assertEquals(7, first.tid)
        // prefixedReader hands over the overshoot before reading further, so no event byte is
        // lost.
        val second = assemblePtpContainer(ByteArray(64), prefixedReader(first.overshoot, reader))!!
        assertEquals(4, second.type); assertEquals(0x4002, second.code)
        // An unknown-length container that fills its last read ends with an empty one.
        val whole = ArrayDeque(listOf(Le().u32(0xFFFFFFFFL).u16(2).u16(0x1009).u32(8).bytes() + ByteArray(52), ByteArray(0)))
        assertEquals(52, assemblePtpContainer(ByteArray(64)) { dst -> whole.removeFirst().let { it.copyInto(dst); it.size } }!!.payload.size)

        val stale = PtpContainer(3, 0x2019, 6, ByteArray(0), ByteArray(0))
        val ours = PtpContainer(3, 0x2001, 7, ByteArray(0), ByteArray(0))
        val queue = ArrayDeque(listOf(stale, ours))
        // The stale tid-6 response is skipped, and the tid-7 one is returned.
        assertEquals(0x2001, awaitResponse(7, 4) { queue.removeFirstOrNull() })
        // With no matching response, the earlier mismatched code is accepted.
        val onlyStale = ArrayDeque(listOf(stale))
        assertEquals(0x2019, awaitResponse(7, 4) { onlyStale.removeFirstOrNull() })
        // When no container arrives at all, the wait ends with an IOException.
        assertThrows(IOException::class.java) { awaitResponse(7, 4) { null } }
    }

    @Test
    fun interruptEventsAssembleFromSplitReadsAndIgnoreOtherContainers() {
        fun reads(vararg parts: ByteArray): (ByteArray) -> Int {
            val q = ArrayDeque(parts.toList())
            // Once the parts run out, every read returns -1.
            return { dst -> q.removeFirstOrNull()?.let { it.copyInto(dst); it.size } ?: -1 }
        }
        val event = Le().u32(16).u16(4).u16(0x4002).u32(3).u32(0x1234).bytes()
        // A 16-byte event split into reads of 3 and 13 bytes becomes its code and first parameter.
        assertEquals(PtpEvent(0x4002, 0x1234), assembleInterruptEvent(reads(event.copyOf(3), event.copyOfRange(3, 16))))
        val response = Le().u32(12).u16(3).u16(0x2001).u32(3).bytes()
        // A response container (type 3) is not an event and yields null.
        assertNull(assembleInterruptEvent(reads(response)))
        // A header claiming 4000 bytes whose stream ends after 6 yields null instead of throwing.
        assertNull(assembleInterruptEvent(reads(Le().u32(4000).u16(4).bytes())))
    }
}
