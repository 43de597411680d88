// Stand-in for a camera's PTP responder: the one engine that answers PTP operations for both
// transports (PTP/IP in PtpIpServer, USB in UsbCameraPort) and raises ObjectAdded for new shots.
// Part of the camera stand-in (stubs/camera, see README).
package stubs.camera

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

/**
 * Serves the image files of [folder] (see [MemoryCard]). A watcher rescans the folder every
 * [scanIntervalMs] and queues ObjectAdded (0x4002) to every open session for each new file.
 */
class PtpCamera(
    folder: File,
    val model: CameraModel = CameraModel(),
    scanIntervalMs: Long = 200,
) : Closeable {

    /** One operation's answer: response code, data phase (null: none) and response parameters. */
    class Reply(val code: Int, val data: ByteArray? = null, val params: IntArray = IntArray(0))

    /** A PTP event as the camera raises it. */
    data class Event(val code: Int, val param1: Int)

    /** One initiator's connection: its session state and the events waiting for it. */
    inner class Session {
        @Volatile var open = false
            internal set
        val events = LinkedBlockingQueue<Event>()

        fun close() {
            open = false
            sessions.remove(this)
        }
    }

    @Volatile var batteryPercent: Int = model.batteryPercent
    private val card = MemoryCard(folder)
    private val sessions = CopyOnWriteArrayList<Session>()
    @Volatile private var closed = false
    private val watcher = Thread({
        while (!closed) {
            try {
                Thread.sleep(scanIntervalMs)
            } catch (_: InterruptedException) {
                break
            }
            for (entry in card.scan()) {
                sessions.filter { it.open }.forEach { it.events.offer(Event(EV_OBJECT_ADDED, entry.handle)) }
            }
        }
    }, "camera-stand-in-card").apply { isDaemon = true; start() }

    fun newSession(): Session = Session().also { sessions += it }

    /** Answers one operation of [session]. */
    fun answer(session: Session, op: Int, params: IntArray): Reply {
        fun param(i: Int) = params.getOrElse(i) { 0 }
        when (op) {
            OP_GET_DEVICE_INFO -> return Reply(RC_OK, deviceInfo())
            OP_OPEN_SESSION -> return when {
                param(0) == 0 -> Reply(RC_INVALID_PARAMETER)
                session.open -> Reply(RC_SESSION_ALREADY_OPEN, params = intArrayOf(param(0)))
                else -> { session.open = true; Reply(RC_OK) }
            }
        }
        if (!session.open) return Reply(RC_SESSION_NOT_OPEN)
        // Operations other than these, GetStorageIDs (0x1004) among them, get
        // OperationNotSupported here, whereas a PTP camera answers GetStorageIDs with its list of
        // storages.
        return when (op) {
            OP_CLOSE_SESSION -> { session.open = false; Reply(RC_OK) }
            // The third parameter, the parent association, is ignored, so every handle comes back
            // whatever parent is asked for; a real camera lists only the objects under that
            // parent.
            OP_GET_OBJECT_HANDLES -> objectHandles(param(0), param(1))
            OP_GET_OBJECT_INFO -> withEntry(param(0)) { Reply(RC_OK, objectInfo(it)) }
            OP_GET_OBJECT -> withEntry(param(0)) { Reply(RC_OK, it.file.readBytes()) }
            OP_GET_THUMB -> withEntry(param(0)) { e ->
                e.thumb?.let { Reply(RC_OK, it) } ?: Reply(RC_NO_THUMBNAIL_PRESENT)
            }
            OP_GET_PARTIAL_OBJECT -> withEntry(param(0)) { partialObject(it, param(1).toUInt().toLong(), param(2).toUInt().toLong()) }
            OP_GET_DEVICE_PROP_VALUE ->
                if (param(0) == PROP_BATTERY_LEVEL) Reply(RC_OK, byteArrayOf(batteryPercent.toByte()))
                else Reply(RC_DEVICE_PROP_NOT_SUPPORTED)
            else -> Reply(RC_OPERATION_NOT_SUPPORTED)
        }
    }

    private fun withEntry(handle: Int, reply: (MemoryCard.Entry) -> Reply): Reply {
        val entry = card.entry(handle) ?: return Reply(RC_INVALID_OBJECT_HANDLE)
        // A file deleted from the folder since the last scan is gone from the card too.
        return try { reply(entry) } catch (_: IOException) { Reply(RC_GENERAL_ERROR) }
    }

    private fun objectHandles(storageId: Int, format: Int): Reply {
        if (storageId != ALL && storageId != STORAGE_ID) return Reply(RC_INVALID_STORAGE_ID)
        val handles = card.handles().filter { format == 0 || it.format == format }
        return Reply(RC_OK, Dataset().apply { u32(handles.size); handles.forEach { u32(it.handle) } }.bytes())
    }

    private fun partialObject(entry: MemoryCard.Entry, offset: Long, maxBytes: Long): Reply {
        RandomAccessFile(entry.file, "r").use { file ->
            if (offset > file.length()) return Reply(RC_INVALID_PARAMETER)
            val bytes = ByteArray(minOf(maxBytes, file.length() - offset).toInt())
            file.seek(offset)
            file.readFully(bytes)
            return Reply(RC_OK, bytes, intArrayOf(bytes.size))
        }
    }

    private fun deviceInfo(): ByteArray = Dataset().apply {
        u16(100) // StandardVersion 1.00
        u32(0) // VendorExtensionID: none
        u16(0)
        string("")
        u16(0) // FunctionalMode
        u16Array(OPERATIONS)
        u16Array(listOf(EV_OBJECT_ADDED))
        u16Array(listOf(PROP_BATTERY_LEVEL))
        u16Array(emptyList()) // CaptureFormats
        u16Array(listOf(MemoryCard.FORMAT_EXIF_JPEG, MemoryCard.FORMAT_TIFF, MemoryCard.FORMAT_PNG, MemoryCard.FORMAT_UNDEFINED))
        string(model.manufacturer)
        string(model.model)
        string(model.firmware)
        string(model.serial.orEmpty())
    }.bytes()

    private fun objectInfo(e: MemoryCard.Entry): ByteArray = Dataset().apply {
        u32(STORAGE_ID)
        u16(e.format)
        u16(0) // ProtectionStatus: none
        u32(e.size.coerceAtMost(0xFFFFFFFFL).toInt())
        u16(if (e.thumb != null) MemoryCard.FORMAT_JFIF else 0)
        u32(e.thumb?.size ?: 0)
        u32(e.thumbWidth)
        u32(e.thumbHeight)
        u32(e.width)
        u32(e.height)
        // Any image with a known width reports a fixed 24 bits, whatever the file actually holds;
        // a real camera reports the image's own depth.
        u32(if (e.width > 0) 24 else 0) // ImageBitDepth
        u32(0) // ParentObject: the card's root
        u16(0) // AssociationType
        u32(0)
        u32(0) // SequenceNumber
        string(e.file.name)
        string(e.captureDate)
        // ModificationDate repeats the capture date instead of the file's own modification time.
        string(e.captureDate) // ModificationDate
        string("") // Keywords
    }.bytes()

    override fun close() {
        closed = true
        watcher.interrupt()
        sessions.forEach { it.close() }
    }

    /** Little-endian PTP dataset writer. */
    private class Dataset {
        private val out = ByteArrayOutputStream()
        fun u16(v: Int) { out.write(v and 0xFF); out.write(v shr 8 and 0xFF) }
        fun u32(v: Int) = out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array())
        fun u16Array(values: List<Int>) { u32(values.size); values.forEach { u16(it) } }
        /** PTP string: u8 count of UCS-2 units including the NUL; an empty string is a lone 0. */
        fun string(s: String) {
            if (s.isEmpty()) { out.write(0); return }
            val text = s.take(254)
            out.write(text.length + 1)
            text.forEach { u16(it.code) }
            u16(0)
        }
        fun bytes(): ByteArray = out.toByteArray()
    }

    companion object {
        const val OP_GET_DEVICE_INFO = 0x1001
        const val OP_OPEN_SESSION = 0x1002
        const val OP_CLOSE_SESSION = 0x1003
        const val OP_GET_OBJECT_HANDLES = 0x1007
        const val OP_GET_OBJECT_INFO = 0x1008
        const val OP_GET_OBJECT = 0x1009
        const val OP_GET_THUMB = 0x100A
        const val OP_GET_DEVICE_PROP_VALUE = 0x1015
        const val OP_GET_PARTIAL_OBJECT = 0x101B
        private val OPERATIONS = listOf(
            OP_GET_DEVICE_INFO, OP_OPEN_SESSION, OP_CLOSE_SESSION, OP_GET_OBJECT_HANDLES,
            OP_GET_OBJECT_INFO, OP_GET_OBJECT, OP_GET_THUMB, OP_GET_DEVICE_PROP_VALUE, OP_GET_PARTIAL_OBJECT,
        )

        const val RC_OK = 0x2001
        const val RC_GENERAL_ERROR = 0x2002
        const val RC_SESSION_NOT_OPEN = 0x2003
        const val RC_OPERATION_NOT_SUPPORTED = 0x2005
        const val RC_INVALID_STORAGE_ID = 0x2008
        const val RC_INVALID_OBJECT_HANDLE = 0x2009
        const val RC_DEVICE_PROP_NOT_SUPPORTED = 0x200A
        const val RC_NO_THUMBNAIL_PRESENT = 0x2010
        const val RC_INVALID_PARAMETER = 0x201D
        const val RC_SESSION_ALREADY_OPEN = 0x201E

        const val EV_OBJECT_ADDED = 0x4002
        const val PROP_BATTERY_LEVEL = 0x5001
        const val STORAGE_ID = 0x00010001
        private const val ALL = -1
    }
}
