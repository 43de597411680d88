/*
 * Presents a known-size object, fetched through an offset-window read callback, as a sequential
 * InputStream. Each read copies from the current window and calls readChunk only once that window
 * is used up, asking for at most chunkBytes and never past expectedSize. An empty window, or one
 * larger than requested, throws IOException. onComplete runs once, at the last byte or a read at
 * the end.
 */
package com.calsarex.camera.ptp

import java.io.IOException
import java.io.InputStream

/** Demand-driven bridge from offset-window PTP reads to an [InputStream]. */
internal class PtpPartialInputStream(
    private val expectedSize: Long,
    private val chunkBytes: Int,
    private val readChunk: (offset: Long, requestedBytes: Int) -> ByteArray,
    private val onComplete: () -> Unit = {},
) : InputStream() {
    private var offset = 0L
    private var chunk = ByteArray(0)
    private var chunkOffset = 0
    private var completed = false

    init {
        if (expectedSize < 0) throw IOException("negative object size")
        if (chunkBytes <= 0) throw IOException("partial-object chunk size must be positive")
    }

    override fun read(): Int {
        val one = ByteArray(1)
        // Masking to 0..255 keeps a 0xFF byte from reading as -1, end of stream.
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
    }

    override fun read(target: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (offset >= expectedSize) {
            finishOnce()
            return -1
        }
        if (chunkOffset >= chunk.size) {
            // The last window is clamped, e.g. size 10 with chunkBytes 4 requests 4, 4, then 2.
            val requested = minOf(chunkBytes.toLong(), expectedSize - offset).toInt()
            chunk = readChunk(offset, requested)
            chunkOffset = 0
            if (chunk.isEmpty()) {
                throw IOException("object truncated at $offset/$expectedSize bytes")
            }
            if (chunk.size > requested) {
                throw IOException("partial object overrun: ${chunk.size}/$requested bytes")
            }
        }
        val copied = minOf(len, chunk.size - chunkOffset)
        System.arraycopy(chunk, chunkOffset, target, off, copied)
        chunkOffset += copied
        offset += copied
        // Completion fires on the read that delivers the final byte, so a caller that never reads
        // -1 still triggers it.
        if (offset == expectedSize) finishOnce()
        return copied
    }

    private fun finishOnce() {
        if (!completed) {
            completed = true
            onComplete()
        }
    }
}
