// Stand-in for a camera's Wi-Fi PTP/IP responder: TCP on 127.0.0.1, a command and an event
// channel per initiator, answered by the shared PtpCamera engine.
// Part of the camera stand-in (stubs/camera, see README).
package stubs.camera

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * PTP/IP framing (little-endian): `u32 length (with the 8-byte header), u32 type, payload`.
 * The initiator opens a command channel (InitCommandRequest, answered with the connection
 * number and [CameraModel.friendlyName]), then an event channel (InitEventRequest with that
 * number). Operations go over the command channel; events are pushed on the event channel.
 * [port] 0 takes a free port; [boundPort] tells which.
 */
class PtpIpServer(private val camera: PtpCamera, port: Int = DEFAULT_PORT) : Closeable {

    private class Link(val session: PtpCamera.Session, val command: Socket) {
        @Volatile var event: Socket? = null
    }

    private val server = ServerSocket(port, 8, InetAddress.getLoopbackAddress())
    val boundPort: Int get() = server.localPort
    private val links = ConcurrentHashMap<Int, Link>()
    private val connectionNumbers = AtomicInteger(1)
    private val guid = ByteArray(16) { (0x40 + it).toByte() }

    init {
        thread(isDaemon = true, name = "ptpip-stand-in-accept") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true, name = "ptpip-stand-in-link") { serve(socket) }
            }
        }
    }

    private fun serve(socket: Socket) {
        socket.tcpNoDelay = true
        socket.use {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            val out = socket.getOutputStream()
            try {
                val (type, payload) = readPacket(input)
                when (type) {
                    INIT_COMMAND_REQUEST -> commandChannel(socket, input, out)
                    INIT_EVENT_REQUEST -> eventChannel(socket, out, le(payload).int)
                    else -> writePacket(out, INIT_FAIL, le(4).putInt(FAIL_REJECTED_INITIATOR).array())
                }
            } catch (_: IOException) {
                // The initiator hung up.
            }
        }
    }

    private fun commandChannel(socket: Socket, input: DataInputStream, out: OutputStream) {
        val number = connectionNumbers.getAndIncrement()
        val link = Link(camera.newSession(), socket)
        links[number] = link
        try {
            val name = utf16z(camera.model.friendlyName)
            writePacket(out, INIT_COMMAND_ACK, le(4 + 16 + name.size + 4).putInt(number).put(guid).put(name).putInt(VERSION).array())
            while (true) {
                val (type, payload) = readPacket(input)
                if (type != OPERATION_REQUEST) continue
                val request = le(payload)
                request.int // data phase: the initiator never sends data here
                val op = request.short.toInt() and 0xFFFF
                val txn = request.int
                val params = IntArray(request.remaining() / 4) { request.int }
                val reply = camera.answer(link.session, op, params)
                reply.data?.let { sendData(out, txn, it) }
                val response = le(6 + 4 * reply.params.size).putShort(reply.code.toShort()).putInt(txn)
                reply.params.forEach { response.putInt(it) }
                writePacket(out, OPERATION_RESPONSE, response.array())
            }
        } finally {
            links.remove(number)
            link.session.close()
            link.event?.let { runCatching { it.close() } }
        }
    }

    /** StartData with the total length, Data packets, and the last piece in EndData. */
    private fun sendData(out: OutputStream, txn: Int, data: ByteArray) {
        writePacket(out, START_DATA, le(12).putInt(txn).putLong(data.size.toLong()).array())
        var offset = 0
        do {
            val n = minOf(DATA_CHUNK, data.size - offset)
            val last = offset + n == data.size
            writePacket(out, if (last) END_DATA else DATA, le(4 + n).putInt(txn).put(data, offset, n).array())
            offset += n
        } while (!last)
    }

    private fun eventChannel(socket: Socket, out: OutputStream, number: Int) {
        val link = links[number]
        if (link == null) {
            writePacket(out, INIT_FAIL, le(4).putInt(FAIL_REJECTED_INITIATOR).array())
            return
        }
        link.event = socket
        writePacket(out, INIT_EVENT_ACK, ByteArray(0))
        while (!link.command.isClosed && links[number] === link) {
            val event = link.session.events.poll(200, TimeUnit.MILLISECONDS) ?: continue
            // Events that belong to no transaction carry 0xFFFFFFFF as their transaction id.
            writePacket(out, EVENT, le(10).putShort(event.code.toShort()).putInt(-1).putInt(event.param1).array())
        }
    }

    private fun readPacket(input: DataInputStream): Pair<Int, ByteArray> {
        val header = ByteArray(8).also { input.readFully(it) }
        val length = le(header).int
        val type = le(header).getInt(4)
        if (length < 8 || length > MAX_PACKET) throw IOException("bad PTP/IP length $length")
        return type to ByteArray(length - 8).also { input.readFully(it) }
    }

    private fun writePacket(out: OutputStream, type: Int, payload: ByteArray) {
        // One write per packet, so a packet never reaches the initiator split in two.
        val packet = le(8 + payload.size).putInt(8 + payload.size).putInt(type).put(payload).array()
        synchronized(out) {
            out.write(packet)
            out.flush()
        }
    }

    override fun close() {
        runCatching { server.close() }
        links.values.forEach { link ->
            runCatching { link.command.close() }
            link.event?.let { runCatching { it.close() } }
        }
    }

    private companion object {
        const val DEFAULT_PORT = 15740
        const val INIT_COMMAND_REQUEST = 1
        const val INIT_COMMAND_ACK = 2
        const val INIT_EVENT_REQUEST = 3
        const val INIT_EVENT_ACK = 4
        const val INIT_FAIL = 5
        const val OPERATION_REQUEST = 6
        const val OPERATION_RESPONSE = 7
        const val EVENT = 8
        const val START_DATA = 9
        const val DATA = 10
        const val END_DATA = 12
        const val VERSION = 0x00010000
        const val FAIL_REJECTED_INITIATOR = 1
        const val DATA_CHUNK = 256 * 1024
        const val MAX_PACKET = 1024 * 1024

        fun le(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        fun le(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        /** UTF-16LE with a NUL terminator, as PTP/IP names are sent. */
        fun utf16z(s: String): ByteArray = (s + "\u0000").toByteArray(Charsets.UTF_16LE)
    }
}
