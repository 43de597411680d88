/*
 * Drives a PTP camera over two TCP connections. connect opens a command socket and an event
 * socket, and handshake registers with the camera and binds the event socket to the command socket
 * through the connection number. After that, every operation goes through transaction, which
 * writes a request and reads command-channel frames until the response, gathering data payloads
 * along the way. Shared state sets the order of calls: getDeviceInfo fills supportedOperations,
 * which openObjectStream consults, and prepareRealtime enables Canon remote mode, which
 * getCanonEvents and openObjectStream depend on. Events are read separately from the event socket,
 * and a failure flag stops further reads once that stream loses framing.
 */
package com.calsarex.camera.ptp

import com.calsarex.camera.capture.PowerIntelligence
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import javax.net.SocketFactory

/**
 * PTP/IP camera link over the network. Two TCP connections are opened to the camera's
 * port (COMMAND then EVENT), a handshake is done, and PTP operations then run over the
 * command channel.
 *
 * Wire format (all little-endian): each frame is `[u32 totalLen][u32 type][payload]`.
 * `totalLen` counts the 8-byte header too. Operation requests pack
 * `[u32 dataPhase][u16 opcode][u32 txn]` + u32 params; the data phase is reassembled
 * from the data packets that precede the response.
 *
 * Instances are created through [connect].
 */
class PtpIpDevice private constructor(
    private val cmd: Socket,
    private val event: Socket,
) : PtpReader {

    /**
     * The command channel carries bulk object data, so it gets 64 KiB buffers; writePacket flushes
     * after every frame, so output buffering only joins header and payload into one write.
     */
    private val cmdIn = BufferedInputStream(cmd.getInputStream(), 64 * 1024)
    private val cmdOut = BufferedOutputStream(cmd.getOutputStream(), 64 * 1024)
    private val evtIn = BufferedInputStream(event.getInputStream())
    private val evtOut = BufferedOutputStream(event.getOutputStream())
    /**
     * The first request goes out with transaction id 0 and each later one takes the next value;
     * nothing here resets the counter between sessions.
     */
    private val txnId = AtomicInteger(0)
    /**
     * Stays empty until getDeviceInfo returns OK, so before that openObjectStream treats standard
     * GetPartialObject as unsupported.
     */
    private var supportedOperations: Set<Int> = emptySet()
    /**
     * Handles reported by Canon EOS GetEvent; only these may use the Canon partial read, and each
     * is dropped after its TransferComplete returns OK.
     */
    private val canonEventHandles = HashSet<Long>()
    @Volatile private var eventChannelFailed = false
    /**
     * Set only from stageCanonRemote's result; it gates getCanonEvents and the Canon branch of
     * openObjectStream.
     */
    private var canonRemoteMode = false
    override var capability: CameraCapability = CameraCapabilities.UNKNOWN
        private set

    /** Returns true once the registration (Init) handshake + event-channel ack completed. */
    private fun handshake(friendlyName: String, guid: ByteArray, timeoutMs: Int): Boolean {
        // The request carries the initiator GUID, the UCS-2 name and the protocol version built by
        // buildInitPayload.
        writePacket(cmdOut, PKT_INIT_COMMAND_REQUEST, buildInitPayload(guid, friendlyName))
        val (ackType, ackPayload) = readPacket(cmdIn)
        // Any other reply type, or an ack too short to hold the connection number, fails the
        // handshake, and connect then closes both sockets.
        if (ackType != PKT_INIT_COMMAND_ACK || ackPayload.size < 4) return false
        // The connection number is the first u32 of the ack payload; it is echoed on the event
        // channel so the camera can pair the two sockets.
        val connNum = ByteBuffer.wrap(ackPayload, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
        // The camera's own name, parsed from offset 20 of the ack, picks the capability; a missing
        // or blank name is passed on as null.
        capability = CameraCapabilities.fromDeviceName(parseAckFriendlyName(ackPayload))
        // open the event channel, correlate it to the command channel by Connection Number
        writePacket(evtOut, PKT_INIT_EVENT_REQUEST, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(connNum).array())
        // The event socket gets a read timeout only here and in pollEvent, so this ack read waits
        // at most timeoutMs before throwing.
        event.soTimeout = timeoutMs
        val evReply = readPacket(evtIn)
        // Only the reply type is checked; the ack payload is ignored.
        return evReply.first == PKT_INIT_EVENT_ACK
    }

    // ---- PTP operations ----

    override fun openSession() {
        // 0x2001 OK, or 0x201E SessionAlreadyOpen.
        val c = transaction(Ptp.OP_OPEN_SESSION, intArrayOf(1), dataIn = false).first
        // Session id 1 is requested, and an already-open session is accepted so that reconnecting
        // to a camera with a session still open can carry on.
        if (c != Ptp.RC_OK && c != Ptp.RC_SESSION_ALREADY_OPEN) throw IOException("OpenSession 0x${c.toString(16)}")
    }

    override fun closeSession() {
        // Failures are logged and swallowed so that shutdown paths do not throw.
        runCatching { transaction(Ptp.OP_CLOSE_SESSION, intArrayOf(), dataIn = false) }
            .onFailure { PtpLog.err("PTP-IP CloseSession failed: ${it.javaClass.simpleName}") }
    }

    override fun getDeviceInfo(): PtpDeviceInfo? {
        val (code, data) = transaction(Ptp.OP_GET_DEVICE_INFO, intArrayOf(), dataIn = true)
        if (code != Ptp.RC_OK) return null
        val info = PtpParse.deviceInfo(data)
        // Recorded here so later partial-read decisions know which operations the camera listed.
        supportedOperations = info.operationsSupported
        return info
    }

    override fun prepareForEnumeration(info: PtpDeviceInfo?) {
        // True only when device info lists both SDIO operations; null info gives false.
        val sonyOperationSignature = info?.operationsSupported?.containsAll(
            setOf(Ptp.OP_SONY_SDIO_CONNECT, Ptp.OP_SONY_SDIO_GET_EXT_DEVICE_INFO),
        ) == true
        // Neither Sony brand nor Sony signature: no preparation. Brand SONY without the signature
        // falls through and throws below, while another brand that has the signature still runs
        // the handshake.
        if (capability.brand != CameraBrand.SONY && !sonyOperationSignature) return
        if (!sonyOperationSignature ||
            !runSonySdioHandshake { opcode, params, dataIn -> transaction(opcode, params, dataIn) }
        ) {
            throw IOException("Sony PC-Remote SDIO handshake was refused")
        }
        PtpLog.ptp("PTP-IP Sony ready: SDIO phases 1/2/ext-info/3 accepted")
    }

    override fun prepareRealtime(info: PtpDeviceInfo?, plainHandles: LongArray): LongArray {
        // Canon remote staging needs the CANON brand and all five EOS operations; otherwise the
        // plain handles come back unchanged and canonRemoteMode keeps its value.
        if (capability.brand != CameraBrand.CANON ||
            info?.operationsSupported?.containsAll(
                setOf(
                    Ptp.OP_CANON_EOS_SET_REMOTE_MODE,
                    Ptp.OP_CANON_EOS_SET_EVENT_MODE,
                    Ptp.OP_CANON_EOS_GET_EVENT,
                    Ptp.OP_CANON_EOS_GET_PARTIAL_OBJECT,
                    Ptp.OP_CANON_EOS_TRANSFER_COMPLETE,
                ),
            ) != true
        ) return plainHandles
        // Every staging step runs through transaction, so it shares this connection's transaction
        // ids.
        val staged = stageCanonRemote(plainHandles) { opcode, params, dataIn ->
            transaction(opcode, params, dataIn)
        }
        canonRemoteMode = staged.remoteMode
        return staged.handles
    }

    /**
     * Reads Sony device property 0xD215 as a u16; null for other brands or when the
     * camera does not answer with OK.
     */
    override fun sonyObjectInMemory(): Int? {
        if (capability.brand != CameraBrand.SONY) return null
        val (code, data) = transaction(Ptp.OP_GET_DEVICE_PROP_VALUE, intArrayOf(Ptp.PROP_SONY_OBJECT_IN_MEMORY), dataIn = true)
        if (code != Ptp.RC_OK || data.size < 2) return null
        // Masking keeps the u16 unsigned: bytes FF FF give 65535, not -1.
        return ByteBuffer.wrap(data, 0, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
    }

    override fun getObjectHandles(): LongArray {
        // first parameter 0xFFFFFFFF = all storages
        val (code, data) = transaction(Ptp.OP_GET_OBJECT_HANDLES, intArrayOf(-1, 0, 0), dataIn = true)
        return parseSuccessfulObjectHandles(code, data)
    }

    override fun getObjectInfo(handle: Long): PtpObjectInfo {
        // handle.toInt() keeps the low 32 bits, so handles above 0x7FFFFFFF go out with the same
        // bits on the wire.
        val (code, data) = transaction(Ptp.OP_GET_OBJECT_INFO, intArrayOf(handle.toInt()), dataIn = true)
        if (code != Ptp.RC_OK) throw IOException("GetObjectInfo 0x${code.toString(16)}")
        return PtpParse.objectInfo(data)
    }

    /**
     * Every failure, whether thrown, non-OK or an empty payload, ends as null, so a missing
     * thumbnail never stops the caller.
     */
    override fun getThumb(handle: Long): ByteArray? = try {
        val (code, data) = transaction(Ptp.OP_GET_THUMB, intArrayOf(handle.toInt()), dataIn = true)
        if (code == Ptp.RC_OK && data.isNotEmpty()) data else null
    } catch (e: Throwable) { PtpLog.err("PTP-IP GetThumb failed: ${e.javaClass.simpleName}"); null }

    override fun getObject(handle: Long): ByteArray {
        val (code, data) = transaction(Ptp.OP_GET_OBJECT, intArrayOf(handle.toInt()), dataIn = true)
        if (code != Ptp.RC_OK) throw IOException("GetObject 0x${code.toString(16)}")
        return data
    }

    override fun openObjectStream(
        handle: Long,
        size: Long,
        allowPartial: Boolean,
    ): InputStream {
        // A negative size or the 0xFFFFFFFF marker cannot bound the transfer.
        if (size < 0L || size == 0xFFFFFFFFL) {
            throw IOException("camera did not provide a trustworthy object size")
        }
        // The Canon partial opcode is used only when the caller allows partial reads, remote mode
        // is on and GetEvent reported this handle.
        val canonRealtime = allowPartial &&
            canonRemoteMode &&
            handle in canonEventHandles
        val partialOp = if (canonRealtime) {
            Ptp.OP_CANON_EOS_GET_PARTIAL_OBJECT
        } else {
            Ptp.OP_GET_PARTIAL_OBJECT
        }
        val partialSupported = canonRealtime ||
            supportedOperations.contains(Ptp.OP_GET_PARTIAL_OBJECT)
        if (!partialSupported) {
            // Without GetPartialObject, only objects up to one chunk use the whole-object read.
            if (size > PTPIP_PARTIAL_CHUNK_BYTES) {
                throw IOException("PTP-IP camera does not advertise bounded GetPartialObject")
            }
            return super.openObjectStream(handle, size, allowPartial)
        }
        // Each chunk is a separate transaction with the handle, offset and length as parameters; a
        // non-OK response aborts the stream with the opcode's name and code.
        return PtpPartialInputStream(
            expectedSize = size,
            chunkBytes = PTPIP_PARTIAL_CHUNK_BYTES,
            readChunk = { offset, length ->
                val (code, data) = transaction(
                    partialOp,
                    intArrayOf(
                        handle.toInt(),
                        offset.toInt(),
                        length,
                    ),
                    dataIn = true,
                )
                if (code != Ptp.RC_OK) {
                    throw IOException(
                        "${PtpLog.opName(partialOp)} 0x${code.toString(16)}",
                    )
                }
                data
            },
            onComplete = {
                if (canonRealtime) {
                    // Once the stream completes, a Canon realtime transfer is confirmed with
                    // TransferComplete on the same handle.
                    val code = transaction(
                        Ptp.OP_CANON_EOS_TRANSFER_COMPLETE,
                        intArrayOf(handle.toInt()),
                        dataIn = false,
                    ).first
                    if (code != Ptp.RC_OK) {
                        throw IOException(
                            "Canon EOS TransferComplete " +
                                "0x${code.toString(16)}",
                        )
                    }
                    // The handle is removed only after an OK reply, so a failed confirmation
                    // leaves it eligible for another Canon partial read.
                    canonEventHandles.remove(handle)
                }
            },
        )
    }

    override fun cameraBatteryPercent(): Int? {
        val (code, data) = transaction(
            Ptp.OP_GET_DEVICE_PROP_VALUE,
            intArrayOf(Ptp.PROP_BATTERY_LEVEL),
            dataIn = true,
        )
        if (code != Ptp.RC_OK) return null
        // The raw property bytes are handed to PowerIntelligence for decoding; a non-OK response
        // gives null.
        return PowerIntelligence.cameraBattery(data)
    }

    override fun pollEvent(timeoutMs: Int): PtpEvent? {
        try {
            // After the channel has failed, the pacing helper returns a delay, and the method
            // sleeps instead of reading so callers looping on pollEvent do not spin.
            val pause = PtpIpEventPacing.failedChannelDelayMs(eventChannelFailed, timeoutMs)
            if (pause != null) {
                try {
                    Thread.sleep(pause.toLong())
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag that catching InterruptedException clears, so
                    // the caller can still see the interrupt.
                    Thread.currentThread().interrupt()
                    PtpLog.err("PTP-IP disabled event poll sleep interrupted")
                }
                return null
            }
            // Timeout is set on every call, because the caller may change timeoutMs from one poll
            // to the next.
            event.soTimeout = timeoutMs
            val (type, payload) = readPacket(evtIn)
            // Six bytes is the minimum event payload: a u16 event code plus a u32 transaction id.
            if (type != PKT_EVENT || payload.size < 6) return null
            val bb = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
            val code = bb.short.toInt() and 0xFFFF
            bb.int // transaction id
            // The first event parameter is optional; when absent it is 0, and when present it is
            // read as unsigned 32-bit.
            val p1 = if (bb.remaining() >= 4) bb.int.toLong() and 0xFFFFFFFFL else 0L
            return PtpEvent(code, p1)
        } catch (e: SocketTimeoutException) {
            // A timeout means no event arrived and the channel is still framed, so the flag stays
            // clear.
            return null
        } catch (e: PtpIpPartialReadException) {
            // A partial frame leaves the stream mid-packet, so the socket is closed and marked
            // failed before the exception is rethrown.
            eventChannelFailed = true
            runCatching { event.close() }
                .onFailure { PtpLog.err("PTP-IP event channel close failed") }
            PtpLog.err("PTP-IP event channel disabled after partial packet timeout")
            throw e
        } catch (e: Throwable) {
            // A closed or refused event stream can't be read in frame again, so it stays failed.
            eventChannelFailed = true
            PtpLog.err("PTP-IP event poll failed: ${e.javaClass.simpleName}"); return null
        }
    }

    override fun getCanonEvents(): PtpParse.CanonEvents? {
        // Returns null unless prepareRealtime put the camera in Canon remote mode.
        if (!canonRemoteMode) return null
        val (code, data) = transaction(Ptp.OP_CANON_EOS_GET_EVENT, intArrayOf(), dataIn = true)
        if (code != Ptp.RC_OK) return null
        // Newly reported handles are remembered for the Canon partial-read path in
        // openObjectStream.
        return PtpParse.canonEosEvents(data).also { events ->
            canonEventHandles.addAll(events.newHandles)
        }
    }

    // ---- wire ----

    private fun readPacket(inp: InputStream): Pair<Int, ByteArray> {
        val hdr = ByteBuffer.wrap(readPtpIpExact(inp, 8)).order(ByteOrder.LITTLE_ENDIAN)
        val total = hdr.int; val type = hdr.int
        // Payload length is the header total minus 8, so total 20 means 12 payload bytes, and a
        // total below 8 gives an empty payload.
        val len = (total - 8).coerceAtLeast(0)
        // Sanity: refuse a bogus header claiming an absurd frame length.
        if (len > MAX_PACKET_BYTES) throw IOException("PTP-IP packet claims $len bytes — refusing")
        val payload = if (len > 0) readPtpIpExact(inp, len) else ByteArray(0)
        return Pair(type, payload)
    }

    private fun sendOperationRequest(opcode: Int, txn: Int, params: IntArray) {
        // The 10 fixed bytes are the u32 data phase, u16 opcode and u32 transaction id; with three
        // params the payload is 22 bytes and the frame 30.
        val op = ByteBuffer.allocate(10 + 4 * params.size).order(ByteOrder.LITTLE_ENDIAN)
        op.putInt(DATA_PHASE_IN) // DataPhase: no data from initiator (get-style)
        op.putShort(opcode.toShort()); op.putInt(txn)
        for (x in params) op.putInt(x)
        writePacket(cmdOut, PKT_OPERATION_REQUEST, op.array())
    }

    /** Runs one operation; returns the response code and the reassembled data phase. */
    private fun transaction(
        opcode: Int,
        params: IntArray,
        dataIn: Boolean,
    ): Pair<Int, ByteArray> {
        sendOperationRequest(opcode, txnId.getAndIncrement(), params)
        val resp = ByteArrayOutputStream()
        // Every frame read, stray ones included, is reported to the budget before it is handled.
        val budget = PtpIpTransactionBudget()

        while (true) {
            val (type, payload) = readPacket(cmdIn)
            budget.record(
                payloadLen = payload.size,
                isStray = !(
                    type == PKT_START_DATA ||
                        type == PKT_DATA ||
                        type == PKT_END_DATA ||
                        type == PKT_OPERATION_RESPONSE
                    ),
            )
            when (type) {
                PKT_OPERATION_RESPONSE -> {
                    val code = if (payload.size >= 2)
                        // The response code is the first u16 of the payload; a payload shorter
                        // than 2 bytes reports code 0.
                        ByteBuffer.wrap(payload, 0, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
                    else 0
                    return Pair(code, resp.toByteArray())
                }
                PKT_DATA, PKT_END_DATA -> {
                    // Each data payload starts with a 4-byte transaction id that is skipped, so a
                    // 4-byte payload adds nothing.
                    val segmentSize = (payload.size - 4).coerceAtLeast(0)
                    // The sum is done in Long so it cannot overflow; 199 MiB already collected
                    // plus a 2 MiB segment exceeds the 200 MiB cap and throws.
                    if (resp.size().toLong() + segmentSize.toLong() >
                        MAX_OBJECT_BYTES
                    ) {
                        throw IOException("PTP-IP data phase exceeds 200 MB cap")
                    }
                    if (segmentSize > 0) {
                        resp.write(payload, 4, segmentSize)
                    }
                }
                // The length announced in StartData is not used; size limits come from the cap and
                // the budget.
                PKT_START_DATA -> Unit
                else -> Unit // ignore stray packets on the command channel
            }
        }
    }

    private fun writePacket(out: OutputStream, type: Int, payload: ByteArray) {
        val hdr = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        // The header total counts its own 8 bytes, so a 22-byte payload is announced as 30.
        hdr.putInt(8 + payload.size); hdr.putInt(type)
        out.write(hdr.array()); out.write(payload); out.flush()
    }

    override fun close() {
        // Each socket is closed in its own runCatching, so a failure closing one still lets the
        // other close.
        runCatching { cmd.close() }.onFailure { PtpLog.err("PTP-IP command socket close failed") }
        runCatching { event.close() }.onFailure { PtpLog.err("PTP-IP event socket close failed") }
    }

    companion object {
        const val PORT_DEFAULT = 15740

        /**
         * Connect + handshake to a camera speaking PTP/IP. [friendlyName] is sent to the camera
         * in the init request. Returns null on a connect or handshake failure (logged).
         */
        fun connect(
            host: String,
            friendlyName: String = "PhotoRelay",
            port: Int = PORT_DEFAULT,
            capability: CameraCapability? = null,
            socketFactory: SocketFactory = SocketFactory.getDefault(),
            initiatorGuid: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) },
            timeouts: PtpIpTimeouts = PtpIpTimeouts(),
        ): PtpIpDevice? {
            // The GUID check sits outside the try, so a wrong size throws IllegalArgumentException
            // instead of returning null.
            require(initiatorGuid.size == 16) { "PTP-IP initiator GUID must be 16 bytes" }
            var commandSocket: Socket? = null
            var eventSocket: Socket? = null
            return try {
                val command = socketFactory.createSocket()
                // Nagle's delay is disabled so small request frames go out at once.
                command.tcpNoDelay = true
                command.connect(InetSocketAddress(host, port), timeouts.connectMs)
                // Only the command socket gets its read timeout here; the event socket's is set
                // during the handshake.
                command.soTimeout = timeouts.commandReadMs
                // Each socket is recorded right after it connects, so the catch closes whatever
                // was already opened.
                commandSocket = command
                val event = socketFactory.createSocket()
                event.tcpNoDelay = true
                event.connect(InetSocketAddress(host, port), timeouts.connectMs)
                eventSocket = event
                val dev = PtpIpDevice(command, event)
                if (!dev.handshake(friendlyName, initiatorGuid, timeouts.eventHandshakeMs)) {
                    dev.close(); null
                } else {
                    // The caller's capability is used only when the camera's name did not identify
                    // a brand.
                    if (dev.capability.brand == CameraBrand.UNKNOWN && capability != null) {
                        dev.capability = capability
                    }
                    dev
                }
            } catch (e: Throwable) {
                // Any failure, timeouts and protocol errors included, is logged by class name and
                // becomes null after cleanup.
                PtpLog.err("PTP-IP connect/handshake failed: ${e.javaClass.simpleName}")
                commandSocket?.let { opened ->
                    runCatching { opened.close() }.onFailure {
                        PtpLog.err("PTP-IP failed command socket cleanup")
                    }
                }
                eventSocket?.let { opened ->
                    runCatching { opened.close() }.onFailure {
                        PtpLog.err("PTP-IP failed event socket cleanup")
                    }
                }
                null
            }
        }

        // packet type codes
        private const val PKT_INIT_COMMAND_REQUEST = 0x01
        private const val PKT_INIT_COMMAND_ACK     = 0x02
        private const val PKT_INIT_EVENT_REQUEST   = 0x03
        private const val PKT_INIT_EVENT_ACK       = 0x04
        private const val PKT_EVENT                = 0x08
        private const val PKT_OPERATION_REQUEST    = 0x06
        private const val PKT_OPERATION_RESPONSE   = 0x07
        private const val PKT_START_DATA           = 0x09
        private const val PKT_DATA                 = 0x0A
        private const val PKT_END_DATA             = 0x0C
        private const val PROTO_VERSION            = 0x00010000 // 1.0
        private const val DATA_PHASE_IN            = 1

        private const val CONNECT_TIMEOUT_MS = 8000
        private const val CMD_READ_TIMEOUT_MS = 30000

        // allocation bounds for incoming packets and reassembled data phases
        private const val MAX_PACKET_BYTES = 220 * 1024 * 1024
        private const val MAX_OBJECT_BYTES = 200L * 1024 * 1024
        /**
         * Chunk size for partial reads, and also the largest object allowed on the whole-object
         * fallback.
         */
        private const val PTPIP_PARTIAL_CHUNK_BYTES = 4 * 1024 * 1024

        /**
         * Init payload: `[16B initiator GUID][UCS-2 friendly name, NUL-terminated]
         * [u32 protocol version 0x00010000]`.
         */
        private fun buildInitPayload(guid: ByteArray, name: String): ByteArray {
            // Two bytes per UTF-16 code unit plus the terminator: the default "PhotoRelay" takes
            // 22 bytes, so the payload is 16 + 22 + 4 = 42 bytes.
            val nameBb = ByteBuffer.allocate((name.length + 1) * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (c in name) nameBb.putShort(c.code.toShort())
            nameBb.putShort(0) // NUL terminator
            val out = ByteBuffer.allocate(16 + nameBb.capacity() + 4).order(ByteOrder.LITTLE_ENDIAN)
            out.put(guid); out.put(nameBb.array()); out.putInt(PROTO_VERSION)
            return out.array()
        }

        /** Extract the friendly name from an InitCommandAck (after GUID[16] + u32 connNum). */
        private fun parseAckFriendlyName(ack: ByteArray): String? {
            // Needs 20 bytes of fixed ack fields plus at least one 2-byte character.
            if (ack.size < 22) return null
            var i = 20; val sb = StringBuilder()
            while (i + 1 < ack.size) {
                // Each character is a little-endian u16, and reading stops at a zero unit or when
                // fewer than two bytes remain.
                val c = ((ack[i].toInt() and 0xFF) or ((ack[i + 1].toInt() and 0xFF) shl 8))
                if (c == 0) break
                sb.append(c.toChar()); i += 2
            }
            // A blank name is reported as null, the same as no name.
            return sb.toString().takeUnless { it.isBlank() }
        }
    }
}
