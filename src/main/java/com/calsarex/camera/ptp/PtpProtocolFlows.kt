package com.calsarex.camera.ptp

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Interrupt reads go through a 64-byte buffer, so at most 32 reads can fill this 1024-byte
 * container.
 */
private const val MAX_EVENT_CONTAINER_BYTES = 1024
private const val MAX_EVENT_READS = 32

/**
 * Download a Canon EOS object of known size through GetPartialObject windows,
 * then confirm the transfer with TransferComplete.
 */
internal fun downloadCanonEosObject(
    handle: Long,
    objectSize: Long,
    chunkBytes: Int,
    exchange: PtpExchange,
): ByteArray {
    val bytes = downloadKnownSize(objectSize, chunkBytes) { offset, requested ->
        val partial = exchange.transact(
            Ptp.OP_CANON_EOS_GET_PARTIAL_OBJECT, // Canon EOS GetPartialObject
            intArrayOf(handle.toInt(), offset.toInt(), requested),
            true,
        )
        // 0x2001 is the PTP OK response; any other code aborts before TransferComplete is sent.
        if (partial.first != Ptp.RC_OK) {
            throw IOException("Canon EOS GetPartialObject 0x" + partial.first.toString(16))
        }
        partial.second
    }
    // Canon EOS TransferComplete
    val complete = exchange.transact(Ptp.OP_CANON_EOS_TRANSFER_COMPLETE, intArrayOf(handle.toInt()), false).first
    // TransferComplete is sent only after every byte has arrived.
    if (complete == Ptp.RC_OK) return bytes
    throw IOException("Canon EOS TransferComplete 0x" + complete.toString(16))
}

/**
 * Transfer a known-size PTP object through bounded partial windows. The caller
 * supplies the primitive; the transfer is done only when exactly `expectedSize`
 * bytes have arrived.
 */
internal fun downloadKnownSize(
    expectedSize: Long,
    chunkBytes: Int,
    readChunk: (offset: Long, requestedBytes: Int) -> ByteArray,
): ByteArray {
    if (chunkBytes <= 0) throw IOException("partial-object chunk size must be positive")
    // The result is one ByteArray indexed by Int, so larger sizes are rejected before allocation.
    if (expectedSize < 0 || expectedSize > Int.MAX_VALUE) {
        throw IOException("object size is not safely representable: $expectedSize")
    }
    // A zero-size object never calls readChunk.
    if (expectedSize == 0L) return ByteArray(0)

    val output = ByteArray(expectedSize.toInt())
    var received = 0
    while (received < output.size) {
        // With size 10 and chunkBytes 4, the windows are 4, 4 and 2 bytes at offsets 0, 4 and 8.
        val requested = minOf(chunkBytes, output.size - received)
        val chunk = readChunk(received.toLong(), requested)
        // An empty chunk would leave received unchanged and loop forever.
        if (chunk.isEmpty()) {
            throw IOException("object truncated at $received/${output.size} bytes")
        }
        // A longer chunk would write past the requested window and shift every later offset.
        if (chunk.size > requested) {
            throw IOException("partial object overrun: ${chunk.size}/$requested bytes")
        }
        chunk.copyInto(output, destinationOffset = received)
        received += chunk.size
    }
    return output
}

/**
 * Switch a Canon EOS into remote mode and list the object handles seen there.
 * When a step fails, or remote mode lists nothing although the plain session
 * did, a touched session is reopened and listed again in plain mode.
 */
internal fun stageCanonRemote(
    plainHandles: LongArray,
    exchange: PtpExchange,
): CanonStageResult {
    // Set only after SetRemoteMode succeeds; before that, rollback returns plainHandles without
    // touching the session.
    var remoteModeTouched = false
    fun rollback(): CanonStageResult {
        if (!remoteModeTouched) return CanonStageResult(plainHandles, false)
        // The CloseSession response is ignored; only the reopen must succeed.
        exchange.transact(Ptp.OP_CLOSE_SESSION, intArrayOf(), false) // CloseSession
        // OpenSession; 0x201E (session already open) is accepted as well as OK.
        val exit = exchange.transact(Ptp.OP_OPEN_SESSION, intArrayOf(1), false).first
        if (exit != Ptp.RC_OK && exit != Ptp.RC_SESSION_ALREADY_OPEN) {
            throw IOException("Canon plain-session rollback failed: 0x" + exit.toString(16))
        }
        // Unlike the remote listing, a failed listing here throws instead of falling back.
        val listed = exchange.transact(Ptp.OP_GET_OBJECT_HANDLES, intArrayOf(-1, 0, 0), true)
        return CanonStageResult(
            parseSuccessfulObjectHandles(listed.first, listed.second),
            false,
        )
    }

    // Canon EOS SetRemoteMode
    if (exchange.transact(Ptp.OP_CANON_EOS_SET_REMOTE_MODE, intArrayOf(1), false).first != Ptp.RC_OK) {
        return rollback()
    }
    remoteModeTouched = true
    // Canon EOS SetEventMode
    if (exchange.transact(Ptp.OP_CANON_EOS_SET_EVENT_MODE, intArrayOf(1), false).first != Ptp.RC_OK) {
        return rollback()
    }
    // GetObjectHandles over all storages
    val staged = exchange.transact(Ptp.OP_GET_OBJECT_HANDLES, intArrayOf(-1, 0, 0), true)
    if (staged.first != Ptp.RC_OK) return rollback()
    val afterHandles = PtpParse.objectHandles(staged.second)
    // An empty remote listing counts as failure only when the plain listing had handles; both
    // empty is accepted.
    if (plainHandles.isNotEmpty() && afterHandles.isEmpty()) return rollback()
    return CanonStageResult(afterHandles, true)
}

internal fun parseSuccessfulObjectHandles(code: Int, data: ByteArray): LongArray {
    if (code != Ptp.RC_OK) throw IOException("GetObjectHandles 0x" + code.toString(16))
    if (data.size < 4) throw IOException("GetObjectHandles returned a truncated count")
    val declared =
        ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
    if (4L + declared * 4L != data.size.toLong()) {
        throw IOException(
            "GetObjectHandles payload length ${data.size} does not match declared count $declared",
        )
    }
    return PtpParse.objectHandles(data)
}

/**
 * Assemble one length-framed PTP interrupt container from possibly split reads.
 * Returns null on a failed read, an oversized or malformed container, or a
 * container that is not an event.
 */
internal fun assembleInterruptEvent(read: (ByteArray) -> Int): PtpEvent? {
    val chunk = ByteArray(64)
    val container = ByteArray(MAX_EVENT_CONTAINER_BYTES)
    var received = 0
    var expected = -1
    repeat(MAX_EVENT_READS) {
        val count = read(chunk)
        // A zero or negative count ends assembly without an event.
        if (count <= 0) return null
        if (received + count > container.size) return null
        chunk.copyInto(container, destinationOffset = received, startIndex = 0, endIndex = count)
        received += count
        // The length is taken once, as soon as the first 4 bytes are in, even when they span two
        // reads.
        if (expected < 0 && received >= 4) {
            expected = ByteBuffer.wrap(container, 0, 4)
                .order(ByteOrder.LITTLE_ENDIAN).int
            // 12 bytes is the header: length 4, type 2, code 2, transaction id 4.
            if (expected !in 12..container.size) return null
        }
        if (expected < 0 || received < expected) return@repeat

        // Bytes past the declared length are ignored.
        val buffer = ByteBuffer.wrap(container, 0, expected).order(ByteOrder.LITTLE_ENDIAN)
        buffer.int // declared length
        val type = buffer.short.toInt() and 0xffff
        val code = buffer.short.toInt() and 0xffff
        buffer.int // transaction id
        // Type 4 is the PTP event container.
        if (type != Ptp.TYPE_EVENT) return null
        // A container without a first parameter yields 0.
        val parameter = if (buffer.remaining() >= 4) buffer.int.toLong() and 0xffffffffL else 0L
        return PtpEvent(code, parameter)
    }
    return null
}

/**
 * Returns the fixed handle only when width is at least 0x8000 and differs from fallback.
 */
internal fun sonyPropertyObjectHandle(width: Int?, fallback: Int): Long? =
    if (width == null || width < 0x8000 || width == fallback) null
    else Ptp.SONY_OBJECT_IN_MEMORY_HANDLE

/** Map Sony's 0xC201 object event to the handle to fetch; a zero parameter means the fixed handle. */
internal fun sonyEventObjectHandle(event: PtpEvent?): Long? =
    if (event != null && event.code == Ptp.EV_SONY_OBJECT_ADDED) event.param1.takeIf { it != 0L } ?: Ptp.SONY_OBJECT_IN_MEMORY_HANDLE
    else null

/** Returns -1 once Sony's 0xC202 event arrives, otherwise the current value. */
internal fun sonyReadyValueAfterEvent(event: PtpEvent?, current: Int): Int =
    if (event?.code == Ptp.EV_SONY_OBJECT_REMOVED) -1 else current

/**
 * Run Sony's SDIO registration sequence; returns false as soon as one step is
 * not acknowledged.
 */
internal fun runSonySdioHandshake(exchange: PtpExchange): Boolean {
    fun ok(op: Int, vararg params: Int) =
        exchange.transact(op, params, true).first == Ptp.RC_OK
    // Steps run in this fixed order; after a failed step the later ones are never sent.
    if (!ok(Ptp.OP_SONY_SDIO_CONNECT, 1, 0, 0)) return false
    if (!ok(Ptp.OP_SONY_SDIO_CONNECT, 2, 0, 0)) return false
    if (!ok(Ptp.OP_SONY_SDIO_GET_EXT_DEVICE_INFO, 300, 1)) return false
    return ok(Ptp.OP_SONY_SDIO_CONNECT, 3, 0, 0)
}

/**
 * Read an object up to [attempts] times until its size matches [expectedSize].
 * A size of 0 or 0xFFFFFFFF counts as unknown and accepts any non-null read.
 */
internal suspend fun readObjectVerified(
    expectedSize: Long,
    attempts: Int = 2,
    readAttempt: suspend () -> ByteArray?,
): ByteArray {
    var lastSize = -1
    // An attempts value below 1 still makes one read.
    repeat(if (attempts < 1) 1 else attempts) {
        // A null read uses up an attempt and leaves lastSize unchanged.
        readAttempt()?.let { bytes ->
            lastSize = bytes.size
            // Negative sizes are treated as unknown too.
            if (expectedSize <= 0 || expectedSize == 0xFFFFFFFFL || bytes.size.toLong() == expectedSize) {
                return bytes
            }
        }
    }
    // A lastSize of -1 means every attempt returned null.
    throw IOException("object size mismatch: expected $expectedSize, received $lastSize")
}
