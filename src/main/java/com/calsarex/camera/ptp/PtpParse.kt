package com.calsarex.camera.ptp

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Pure PTP-dataset to value decoders. */
object PtpParse {
    /** Decoded DeviceInfo probe; on any parse failure all fields are empty. */
    fun deviceInfo(d: ByteArray): PtpDeviceInfo {
        val b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        // A truncated dataset throws BufferUnderflowException on a read; any throw yields the
        // all-empty result.
        return try {
            b.skip(2) // standard version
            b.skip(4) // vendor extension id
            b.skip(2) // vendor extension version
            ptpString(b) // vendor extension description
            b.skip(2) // functional mode
            val opcodes = uint16Array(b)
            val events = uint16Array(b)
            uint16Array(b) // device props
            uint16Array(b) // capture formats
            uint16Array(b) // playback formats
            // Manufacturer, model and version follow the five arrays, so every earlier field must
            // be consumed in order.
            PtpDeviceInfo(
                manufacturer = ptpString(b).trim(),
                model = ptpString(b).trim(),
                version = ptpString(b).trim(),
                operationsSupported = opcodes,
                eventsSupported = events,
            )
        } catch (_: Throwable) {
            PtpDeviceInfo("", "", "", emptySet(), emptySet())
        }
    }

    /** A PTP UINT16 array: u32 count then count u16s. Returned as a set of properties/opcodes. */
    private fun uint16Array(b: ByteBuffer): Set<Int> {
        // Fewer than 4 bytes means the count itself is missing; this returns empty instead of
        // throwing.
        if (b.remaining() < 4) return emptySet()
        val count = b.int
        // Bound by what's actually remaining (guards a hostile/garbage count).
        val safe = count.coerceIn(0, b.remaining() / 2)
        if (safe == 0) return emptySet()
        val out = HashSet<Int>(safe)
        for (i in 0 until safe) out.add(b.short.toInt() and 0xFFFF)
        return out
    }

    private fun ByteBuffer.skip(n: Int) {
        // Clamps to the limit, since position() throws past it; later reads then underflow.
        position((position() + n).coerceAtMost(remaining() + position()))
    }

    /** GetObjectHandles data -> handle array. */
    fun objectHandles(data: ByteArray): LongArray {
        if (data.size < 4) return longArrayOf()
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        // Reads only as many handles as whole 4-byte slots follow the count; a 13-byte array gives
        // at most 2.
        val count = b.int.coerceIn(0, (data.size - 4) / 4)
        val out = ArrayList<Long>(count)
        for (i in 0 until count) out.add(b.int.toLong() and 0xFFFF_FFFFL)
        return out.toLongArray()
    }

    /**
     * Canon EOS `GetEvent` (0x9116) payload decoder.
     *
     * The payload is a back-to-back sequence of records:
     *   `u32 size` (LE, **total** record length, includes this 8-byte header) + `u32 type` + `size-8` bytes.
     *
     * - [CanonEvents.newHandles] — handles announced by records whose type is one of
     *   [Ptp.CANON_EOS_OBJECT_ADDED_TYPES].
     * - [CanonEvents.typesSeen] — the type of **every** record.
     *
     * Garbage-safe: a too-small `size`, a zero type or no forward progress ends parsing, and the
     * number of records is capped.
     */
    fun canonEosEvents(d: ByteArray): CanonEvents {
        val newHandles = ArrayList<Long>()
        val typesSeen = ArrayList<Int>()
        if (d.size < 8) return CanonEvents(newHandles, typesSeen)
        val b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        var off = 0
        var iters = 0
        while (off + 8 <= d.size && iters++ < 100_000) { // cap iterations vs. a hostile payload
            // Read unsigned, so a size of 2^31 or more does not turn negative.
            val size = b.getInt(off).toLong() and 0xFFFFFFFFL
            val type = b.getInt(off + 4)
            if (size < 8 || type == 0) break
            typesSeen.add(type)
            // The handle is read only when 4 bytes follow the header.
            if (type in Ptp.CANON_EOS_OBJECT_ADDED_TYPES && off + 12 <= d.size) {
                val handle = b.getInt(off + 8).toLong() and 0xFFFFFFFFL
                if (handle != 0L) newHandles.add(handle)
            }
            // Long arithmetic keeps off + size from overflowing Int.
            val next = off.toLong() + size
            if (next <= off) break // no forward progress -> malformed -> bail
            // A record running past the end moves off to d.size, which ends the loop; a size of 24
            // at offset 0 moves to 24.
            off = if (next > d.size) d.size else next.toInt()
        }
        return CanonEvents(newHandles, typesSeen)
    }

    /** Decoded Canon EOS event records from one `GetEvent` payload. */
    data class CanonEvents(
        val newHandles: List<Long>,
        val typesSeen: List<Int>,
    )

    /** GetObjectInfo dataset -> format, compressed size, filename, capture date. */
    fun objectInfo(d: ByteArray): PtpObjectInfo {
        val b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * No try here: a short dataset throws BufferUnderflowException to the caller.
         */
        b.int // storage id
        val format = b.short.toInt() and 0xFFFF
        b.short // protection status
        val size = b.int.toLong() and 0xFFFF_FFFFL
        // skip ThumbFormat(2)+ThumbCompressedSize(4)+ThumbPixW(4)+ThumbPixH(4)+ImagePixW(4)+ImagePixH(4)+ImageBitDepth(4)+ParentObject(4)
        b.short
        b.int
        b.int
        b.int
        b.int
        b.int
        b.int
        b.int
        b.short // association type
        b.int // association desc
        b.int // sequence number
        /**
         * A blank name gets a timestamped one, so repeat parses of the same data can return
         * different names.
         */
        val filename = ptpString(b).ifBlank { "IMG_${System.currentTimeMillis()}.jpg" }
        // CaptureDate; null when empty.
        val captureDateIso =
            ptpString(b)
                .trim()
                .takeIf { it.isNotEmpty() }
        return PtpObjectInfo(format, size, filename, captureDateIso)
    }

    /** PTP string: u8 charCount (incl. NUL), then charCount u16 chars. */
    fun ptpString(bb: ByteBuffer): String {
        if (!bb.hasRemaining()) return ""
        // The count is an unsigned byte, so at most 255 chars.
        val n = bb.get().toInt() and 0xFF
        if (n == 0) return ""
        val sb = StringBuilder()
        var i = 0
        // Stops early when fewer than 2 bytes remain, returning what was read so far.
        while (i < n && bb.remaining() >= 2) {
            val c = bb.short.toInt() and 0xFFFF
            // NUL chars are dropped, including the terminator counted in n.
            if (c != 0) sb.append(c.toChar())
            i++
        }
        return sb.toString()
    }
}
