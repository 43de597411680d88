package com.calsarex.camera.ptp

import java.io.ByteArrayOutputStream
import java.io.IOException

/** Max whole PTP container we will buffer (header+payload). */
const val MAX_PTP_CONTAINER_BYTES = 220L * 1024 * 1024

/** Consecutive empty endpoint reads tolerated before aborting. */
private const val MAX_CONSECUTIVE_ZERO_READS = 512

/**
 * Reads a PTP container where one `read` may return fewer bytes than the
 * whole transfer. Header is collected via scratch; bytes read past the end of
 * the container carry forward.
 *
 * The overall container size is capped (IOException). A failed read, or more
 * than [MAX_CONSECUTIVE_ZERO_READS] consecutive empty reads, yields null.
 */
fun assemblePtpContainer(
    scratch: ByteArray,
    read: (ByteArray) -> Int,
): PtpContainer? = assemblePtpContainerBounded(scratch, MAX_PTP_CONTAINER_BYTES, read)

/**
 * Same as assemblePtpContainer, but the size cap is maxBytes instead of MAX_PTP_CONTAINER_BYTES.
 */
fun assemblePtpContainerBounded(
    scratch: ByteArray,
    maxBytes: Long,
    read: (ByteArray) -> Int,
): PtpContainer? {
    val out = ByteArrayOutputStream()
    var carry = ByteArray(0)
    var target = -1L
    var zeroReads = 0
    while (true) {
        val r = read(scratch)
        if (r < 0) return null
        if (r == 0) {
            // An unknown-length container that filled its last read ends with an empty one.
            if (target == 0xFFFFFFFFL) break
            zeroReads++
            if (zeroReads > MAX_CONSECUTIVE_ZERO_READS) return null
            continue
        }
        zeroReads = 0
        // Until the header is parsed the whole read is taken. After that, only the bytes still
        // missing up to target are taken, clamped to 0..Int.MAX_VALUE.
        val room =
            if (target >= 0) {
                (target - out.size()).coerceAtLeast(0L).coerceAtMost(Integer.MAX_VALUE.toLong())
                    .toInt()
            } else {
                r
            }
        val take = r.coerceAtMost(room)
        out.write(scratch, 0, take)
        // Bytes past the container end are kept for the caller as carry.
        if (take < r) carry = scratch.copyOfRange(take, r)

        // The 12-byte header is length (u32), type (u16), code (u16) and tid (u32), all
        // little-endian.
        if (target < 0 && out.size() >= 12) {
            val hdr = out.toByteArray()
            target = hdr.u32le(0)
            // 0xFFFFFFFF marks an unknown length and is exempt from this check; the running size
            // is checked further down instead.
            if (target > maxBytes && target != 0xFFFFFFFFL) {
                throw IOException("PTP container exceeds ${maxBytes / (1024 * 1024)} MB cap")
            }
            // The first read may hold more than target. For example, target 12 with 512 bytes
            // buffered keeps 12 bytes, and the other 500 go ahead of any existing carry.
            if (target in 0L until out.size()) {
                // keep only the first `target` bytes in `out`; push excess to carry
                val keep = target.toInt()
                val tail = out.toByteArray().copyOfRange(keep, out.size())
                carry = if (carry.isEmpty()) tail else tail + carry
                out.reset()
                out.write(hdr, 0, keep)
            }
        }
        // Unknown-length container (0xFFFFFFFF): keep reading until short read.
        if (target == 0xFFFFFFFFL) {
            if (out.size() > maxBytes) {
                throw IOException("unknown-length PTP container exceeds cap")
            }
            // A read that fills scratch may be followed by more data, so only a short or empty read
            // ends an unknown-length container.
            if (r < scratch.size) break
            continue
        }
        if (target in 0L..out.size()) break
    }
    val full = out.toByteArray()
    // A declared length under 12 leaves no full header, so the result is null.
    if (full.size < 12) return null
    val type = full.u16le(4)
    val code = full.u16le(6)
    val tid = full.u32le(8).toInt()
    val payload = if (full.size > 12) full.copyOfRange(12, full.size) else ByteArray(0)
    return PtpContainer(type, code, tid, payload, carry)
}

/**
 * Payload-only assembly of a DATA container.
 * Phase 1 reads container length via a 12-byte header; phase 2 reads the
 * payload directly into the right-sized array.
 *
 * A failed read, or more than [MAX_CONSECUTIVE_ZERO_READS] consecutive empty
 * reads while a known length is outstanding, throws IOException.
 */
@Throws(IOException::class)
internal fun assemblePtpPayload(
    scratch: ByteArray,
    read: (ByteArray) -> Int,
): PtpPayload = assemblePtpPayloadBounded(scratch, MAX_PTP_CONTAINER_BYTES, read)

/**
 * Returns only the payload; the header is read and dropped. A declared length above maxBytes
 * throws.
 */
@Throws(IOException::class)
internal fun assemblePtpPayloadBounded(
    scratch: ByteArray,
    maxBytes: Long,
    read: (ByteArray) -> Int,
): PtpPayload {
    // Phase 1: 12-byte header (container length + type/code/tid).
    val hdr = ByteArray(12)
    var hdrFilled = 0
    var carry = ByteArray(0)
    var zeroReads = 0
    // If the read that finished the header was short, the transfer is over. The unknown-length
    // path uses this to decide whether to read more.
    var lastRead = 0
    while (hdrFilled < 12) {
        val r = read(scratch)
        if (r < 0) throw IOException("data read failed")
        if (r == 0) {
            // Bound consecutive empty reads so a stalled endpoint cannot spin forever.
            zeroReads++
            if (zeroReads > MAX_CONSECUTIVE_ZERO_READS) {
                throw IOException("data read stalled (header, $zeroReads empty reads)")
            }
            continue
        }
        zeroReads = 0
        lastRead = r
        val take = minOf(12 - hdrFilled, r)
        System.arraycopy(scratch, 0, hdr, hdrFilled, take)
        hdrFilled += take
        // Payload bytes that arrived in the same read as the header.
        if (hdrFilled == 12 && r > take) carry = scratch.copyOfRange(take, r)
    }
    val length = hdr.u32le(0)
    if (length > maxBytes && length != 0xFFFFFFFFL) {
        throw IOException("PTP container exceeds ${maxBytes / (1024 * 1024)} MB cap")
    }
    // Lengths under 12 take the unknown-length path below.
    if (length != 0xFFFFFFFFL && length >= 12) {
        // For example, length 524 gives need 512. The Int conversion relies on maxBytes fitting in
        // Int, as the default cap does.
        val need = (length - 12).toInt()
        val body = ByteArray(need)
        var filled = 0
        // Bytes already read with the header fill the start of the body.
        if (carry.isNotEmpty()) {
            val copy = minOf(carry.size, need)
            System.arraycopy(carry, 0, body, 0, copy)
            filled = copy
            carry =
                if (carry.size > copy) {
                    carry.copyOfRange(copy, carry.size)
                } else {
                    ByteArray(0)
                }
        }
        zeroReads = 0
        while (filled < need) {
            val r = read(scratch)
            if (r < 0) throw IOException("data read failed")
            if (r == 0) {
                zeroReads++
                if (zeroReads > MAX_CONSECUTIVE_ZERO_READS) {
                    throw IOException(
                        "data read stalled (${filled}/$need bytes, $zeroReads empty reads)",
                    )
                }
                continue
            }
            zeroReads = 0
            val take = minOf(r, need - filled)
            System.arraycopy(scratch, 0, body, filled, take)
            filled += take
            if (r > take) carry = scratch.copyOfRange(take, r)
        }
        return PtpPayload(body, carry)
    }
    // Unknown-length container: collect reads until a short, empty or failed read.
    val out = ByteArrayOutputStream(carry.size.coerceAtLeast(64))
    out.write(carry, 0, carry.size)
    // No further reads when the header read was already short.
    var more = lastRead >= scratch.size
    while (more) {
        val r = read(scratch)
        if (r <= 0) break
        // The cap covers the whole container, so the 12 header bytes are deducted from the payload
        // allowance.
        if (out.size().toLong() + r > maxBytes - 12L) {
            throw IOException("unknown-length PTP payload exceeds cap")
        }
        out.write(scratch, 0, r)
        if (r < scratch.size) more = false
    }
    return PtpPayload(out.toByteArray(), ByteArray(0))
}

/** Waits for a RESPONSE matching tid, skipping/recovering stray containers. */
@Throws(IOException::class)
fun awaitResponse(
    tid: Int,
    maxReads: Int,
    next: () -> PtpContainer?,
): Int {
    // Stale event or response frames may still be queued. Keep reading until
    // our transaction response shows. If it never shows, use the first
    // mismatched rc instead of failing an otherwise-completed data transfer.
    var lastMismatchedCode = -1
    // Makes at most maxReads + 1 reads in total; up to maxReads stray containers are tolerated.
    repeat(maxReads + 1) {
        // If the stream fails after a mismatched RESPONSE was seen, that response's code is
        // returned instead of throwing.
        val c = next() ?: run {
            if (lastMismatchedCode >= 0) {
                PtpLog.err(
                    "no matching response for tid=$tid; accepting earlier mismatched rc=0x${
                        lastMismatchedCode.toString(16)
                    }",
                )
                return lastMismatchedCode
            }
            throw IOException("response read failed (tid $tid)")
        }
        // Type 3 is a PTP RESPONSE container.
        if (c.type == Ptp.TYPE_RESPONSE) {
            if (c.tid == tid) return c.code
            // Only the first mismatched code is kept.
            if (lastMismatchedCode < 0) lastMismatchedCode = c.code
            PtpLog.ptp(
                "skip RESPONSE tid=${c.tid} (want $tid) rc=0x${c.code.toString(16)}",
            )
        } else {
            PtpLog.ptp(
                "skip stray container type=${c.type} tid=${c.tid} while awaiting response tid=$tid",
            )
        }
    }
    if (lastMismatchedCode >= 0) {
        PtpLog.err(
            "response resync exhausted for tid=$tid; accepting mismatched rc=0x${
                lastMismatchedCode.toString(16)
            }",
        )
        return lastMismatchedCode
    }
    throw IOException("no response for tid $tid after $maxReads stray containers")
}

/** True when the host should keep bulk reading for a ZLP after an exact-mult DATA packet. */
fun expectsZlp(
    dataLen: Long,
    maxPacket: Int,
): Boolean = maxPacket > 0 && dataLen > 0L && dataLen % maxPacket == 0L

/** Reader that first serves [prefix] (bytes peeked during container framing), then delegates. */
fun prefixedReader(
    prefix: ByteArray,
    read: (ByteArray) -> Int,
): (ByteArray) -> Int {
    // Each returned reader keeps its own position in prefix. A call serves prefix bytes or
    // delegates, never both. For example, a 5-byte prefix and a 512-byte dst return 5.
    var pos = 0
    return { dst ->
        if (pos < prefix.size) {
            val n = minOf(dst.size, prefix.size - pos)
            System.arraycopy(prefix, pos, dst, 0, n)
            pos += n
            n
        } else {
            read(dst)
        }
    }
}

private fun ByteArray.u16le(at: Int): Int = (this[at].toInt() and 0xFF) or ((this[at + 1].toInt() and 0xFF) shl 8)

/**
 * Returns Long so values of 2^31 and above, such as 0xFFFFFFFF, stay positive.
 */
private fun ByteArray.u32le(at: Int): Long =
    (this[at].toLong() and 0xFF) or
        ((this[at + 1].toLong() and 0xFF) shl 8) or
        ((this[at + 2].toLong() and 0xFF) shl 16) or
        ((this[at + 3].toLong() and 0xFF) shl 24)
