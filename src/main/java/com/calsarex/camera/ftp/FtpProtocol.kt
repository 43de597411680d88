/*
 * Helpers for an FTP server's control commands. EPRT and PORT arguments become a data-connection
 * target only when they name the control peer and a port in 1024..65535. Upload names are cut down
 * to a filtered last path element. ObservedInputStream sits on an upload stream, counting bytes
 * and keeping the first three and last two so that integrity can check length and JPEG markers
 * after the stream is read.
 */
package com.calsarex.camera.ftp

import com.calsarex.camera.util.RawFormats
import java.io.FilterInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress

internal object FtpProtocol {
    enum class Integrity { VALID, SIZE_MISMATCH, INVALID_JPEG }

    /**
     * Both read overloads feed every returned byte to observe, so integrity is only meaningful
     * once the stream has been read to its end.
     */
    class ObservedInputStream(input: InputStream) : FilterInputStream(input) {
        var count = 0L
            private set
        private val first = ByteArray(3)
        private var firstCount = 0
        private var previous = -1
        private var last = -1
        private fun observe(value: Int) {
            if (firstCount < first.size) first[firstCount++] = value.toByte()
            previous = last
            last = value
            count++
        }
        override fun read(): Int = super.read().also { if (it >= 0) observe(it) }
        override fun read(buffer: ByteArray, off: Int, len: Int): Int =
            super.read(buffer, off, len).also { n -> if (n > 0) for (i in off until off + n) observe(buffer[i].toInt() and 0xff) }
        fun integrity(expectedSize: Long, verifyJpeg: Boolean) = when {
            expectedSize > 0 && count != expectedSize -> Integrity.SIZE_MISMATCH
            // An expectedSize of zero or less skips the size check; the JPEG check needs FF D8 FF
            // at the start and FF D9 at the end.
            verifyJpeg && !(firstCount == 3 && first[0].toInt() and 0xff == 0xff && first[1].toInt() and 0xff == 0xd8 && first[2].toInt() and 0xff == 0xff && previous == 0xff && last == 0xd9) -> Integrity.INVALID_JPEG
            else -> Integrity.VALID
        }
    }

    fun pairKey(eventId: String, filename: String, sourceSession: String = "default"): String =
        "$eventId:$sourceSession:${RawFormats.baseName(filename)}"
    fun parseEprt(argument: String, controlPeer: InetAddress): InetSocketAddress? {
        if (argument.length < 5) return null
        // The first character is the delimiter, so "|2|::1|5000|" splits into "", "2", "::1",
        // "5000", "".
        val parts = argument.split(argument[0])
        if (parts.size != 5 || parts.first().isNotEmpty() || parts.last().isNotEmpty()) return null
        val family = parts[1].toIntOrNull() ?: return null
        if (family != 1 && family != 2) return null
        val address = runCatching { InetAddress.getByName(parts[2]) }.getOrNull() ?: return null
        val port = parts[3].toIntOrNull() ?: return null
        // Validate before constructing: InetSocketAddress throws on ports outside 0..65535.
        if (address != controlPeer || port !in 1024..65535) return null
        return InetSocketAddress(address, port)
    }

    fun parsePort(argument: String, controlPeer: InetAddress): InetSocketAddress? {
        // Non-numeric fields are dropped. For example, "192,168,1,5,19,137" gives port 19*256+137
        // = 5001.
        val values = argument.split(',').mapNotNull { it.toIntOrNull() }
        if (values.size != 6 || values.any { it !in 0..255 }) return null
        val address = InetAddress.getByAddress(values.take(4).map { it.toByte() }.toByteArray())
        val port = values[4] * 256 + values[5]
        // Each byte is at most 255, so the port is at most 65535 and building the address first
        // cannot throw.
        return InetSocketAddress(address, port).takeIf { address == controlPeer && port in 1024..65535 }
    }

    /** Accepts wire text as inert data; only the last path element survives, so `../` cannot escape. */
    fun sanitizeStorName(argument: String, maxLength: Int = 100): String? {
        // For example, "../dir\\b.jpg" becomes "b.jpg".
        val leaf = argument.substringAfterLast('/').substringAfterLast('\\')
        val clean = leaf.filter { it.isLetterOrDigit() || it in "._- " }.takeLast(maxLength)
        // Names made only of dots and spaces, such as "..", are rejected.
        return clean.takeUnless { it.isEmpty() || it.all { c -> c == '.' || c == ' ' } }
    }
}
