/*
 * Keeps the most recent camera-control log lines in memory and renders them as text. Every write
 * goes through log, which evicts the oldest entry once the ring is full, and the tag helpers only
 * fix its tag. Readers take a copy under the same lock, so dump can format without blocking
 * writers. opName turns opcodes into readable names for use inside messages.
 */
package com.calsarex.camera.ptp

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * In-memory, thread-safe ring buffer of camera-control log lines.
 *
 * The ring caps memory at [CAP] entries; [dump] joins entries for share/copy.
 */
object PtpLog {
    data class Entry(val at: Long, val tag: String, val msg: String)

    /**
     * A full ring drops one entry per new one, so its size never passes 400.
     */
    private const val CAP = 400
    private val lock = Any()
    private val ring = ArrayDeque<Entry>(CAP)

    // SimpleDateFormat is not thread-safe, so a fresh instance is made per format call.
    private fun formatter() = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun log(
        tag: String,
        msg: String,
    ) {
        synchronized(lock) {
            // The size check and the eviction share the lock; apart, two threads could both see
            // 399 entries and push the size past the cap.
            if (ring.size >= CAP) ring.removeFirst()
            ring.addLast(Entry(System.currentTimeMillis(), tag, msg))
        }
    }

    fun usb(msg: String) = log("USB", msg)

    fun ptp(msg: String) = log("PTP", msg)

    fun evt(msg: String) = log("EVT", msg)

    fun cap(msg: String) = log("CAP", msg)

    fun err(msg: String) = log("ERR", msg)

    fun browse(msg: String) = log("BRW", msg)

    fun clear() = synchronized(lock) { ring.clear() }

    /**
     * The copy is made under the lock, so callers can iterate it while logging continues.
     */
    fun snapshot(): List<Entry> = synchronized(lock) { ring.toList() }

    /** Readable opcode name (for log lines only). */
    fun opName(op: Int): String =
        when (op) {
            // Unlisted opcodes fall back to lowercase hex with no padding, so 0xABC becomes
            // "op0xabc".
            Ptp.OP_GET_DEVICE_INFO -> "GetDeviceInfo"
            Ptp.OP_OPEN_SESSION -> "OpenSession"
            Ptp.OP_CLOSE_SESSION -> "CloseSession"
            Ptp.OP_GET_OBJECT_HANDLES -> "GetObjectHandles"
            Ptp.OP_GET_OBJECT_INFO -> "GetObjectInfo"
            Ptp.OP_GET_OBJECT -> "GetObject"
            Ptp.OP_GET_THUMB -> "GetThumb"
            Ptp.OP_GET_DEVICE_PROP_VALUE -> "GetDevicePropValue"
            Ptp.OP_GET_PARTIAL_OBJECT -> "GetPartialObject"
            Ptp.OP_CANON_EOS_SET_REMOTE_MODE -> "Canon.SetRemoteMode"
            Ptp.OP_CANON_EOS_SET_EVENT_MODE -> "Canon.SetEventMode"
            Ptp.OP_CANON_EOS_GET_EVENT -> "Canon.GetEvent"
            Ptp.OP_CANON_EOS_TRANSFER_COMPLETE -> "Canon.TransferComplete"
            Ptp.OP_CANON_EOS_GET_PARTIAL_OBJECT -> "Canon.GetPartialObject"
            Ptp.OP_SONY_SDIO_CONNECT -> "Sony.SdioConnect"
            Ptp.OP_SONY_SDIO_GET_EXT_DEVICE_INFO -> "Sony.GetExtDeviceInfo"
            else -> "op0x" + op.toString(16)
        }

    /**
     * Newline-joined dump, oldest first, each line `HH:mm:ss.SSS  TAG  message`.
     */
    fun dump(): String {
        // Working from a snapshot keeps the lock free while the text is built.
        val entries = snapshot()
        if (entries.isEmpty()) return "CalsaRex camera log \u2014 (empty; connect a camera first)"
        // One local formatter serves every line of this dump.
        val fmt = formatter()
        return buildString {
            append("CalsaRex camera log \u2014 ${entries.size} entries").append('\n')
            for (e in entries) {
                // The epoch millis are shown in the default time zone, and two spaces separate the
                // columns.
                append(fmt.format(e.at)).append("  ").append(e.tag).append("  ").append(e.msg).append('\n')
            }
        }
    }
}
