/*
 * Speaks PTP to a camera over Android USB host bulk endpoints. Each operation writes a
 * little-endian command container, may assemble a data phase, and then reads a response container
 * that must match the command's transaction ID. One atomic counter numbers every transaction, and
 * one 256 KiB buffer backs all bulk reads, so concurrent calls on one instance would share that
 * buffer. Most operations go through transaction, which adds stall clearing, backoff retries and a
 * single session re-open on top of attempt; several data-in reads use readContainerFor instead, so
 * a bare response is not an error. The companion's open claims a still-image interface and builds
 * the device. getDeviceInfo fills the operation set that the partial-download paths consult, and
 * prepareRealtime decides whether event-reported handles use the vendor transfer.
 */
package com.calsarex.camera.ptp

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import com.calsarex.camera.capture.PowerIntelligence
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

/** PtpReader over an OTG UsbDeviceConnection. */
class PtpDevice private constructor(
    private val conn: UsbDeviceConnection,
    private val iface: UsbInterface,
    private val bulkIn: UsbEndpoint,
    private val bulkOut: UsbEndpoint,
    private val interruptIn: UsbEndpoint?,
    override val capability: CameraCapability,
    override val deviceIdentity: CameraIdentity,
) : PtpReader {

    /**
     * Non-open commands take the next value with getAndIncrement, so IDs only rise until a
     * successful OpenSession resets them. readContainerFor relies on this order when it treats
     * lower IDs as stale.
     */
    private val txnId = AtomicInteger(1)
    /**
     * Shared by every bulk-in read and by the assemblers. readPastZlp copies its bytes out with
     * copyOfRange before the next read reuses the buffer.
     */
    private val readBuf = ByteArray(256 * 1024)
    /**
     * Filled only by a successful getDeviceInfo. While it is empty, getObject never chunks, and
     * openObjectStream refuses plain objects over 4 MiB.
     */
    private var supportedOperations: Set<Int> = emptySet()
    /**
     * Holds handles learned from the vendor event poll. Membership routes a handle to the vendor
     * transfer, and the handle is removed after that transfer succeeds.
     */
    private val canonEventHandles = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Set only by prepareRealtime from the staged result. While it is false, the event-handle set
     * is ignored by both download paths.
     */
    private var canonRemoteMode = false
    /**
     * True only while reopenSession runs. transaction skips its own re-open step while it is set.
     */
    private var reopening = false

    /**
     * Runs one exchange with no recovery: command, optional data phase, then response. Returns the
     * response code paired with the payload, which is empty when hasData is false. Any throw is
     * logged and rethrown so transaction can react.
     */
    private fun attempt(opCode: Int, params: IntArray, hasData: Boolean): Pair<Int, ByteArray> {
        // OpenSession (0x1002) is sent with transaction ID 0; a successful open
        // restarts the numbering at 1.
        val txn = if (opCode == Ptp.OP_OPEN_SESSION) 0 else txnId.getAndIncrement()
        val t0 = System.currentTimeMillis()
        return try {
            writeCommand(opCode, txn, params)
            // Holds bytes over-read past the data container. They are the start of the response
            // container and are fed to readResponse so they are not lost.
            var overshoot = EMPTY
            var data = ByteArray(0)
            if (hasData) {
                val assembledData = readDataPhase()
                data = assembledData.bytes
                // When the assembler over-read nothing, readPastZlp gets the full container
                // length, header plus payload. For example, a 500-byte payload is checked as 512
                // bytes against the endpoint packet size.
                overshoot = assembledData.overshoot.takeIf { it.isNotEmpty() }
                                    ?: readPastZlp(12L + data.size) // skip ZLP if present
            }
            // Reads the response for this txn, starting with any carried bytes.
            val rc = readResponse(overshoot, txn)
            // A refused open leaves the counter untouched.
            if (opCode == Ptp.OP_OPEN_SESSION && rc == Ptp.RC_OK) txnId.set(1)
            PtpLog.ptp("${PtpLog.opName(opCode)} → rc=0x${rc.toString(16)} " +
                "${if (hasData) "${data.size}B " else ""}${System.currentTimeMillis()-t0}ms")
            rc to data
        } catch (e: Throwable) {
            // The elapsed time is logged before rethrowing, and the exception itself is not
            // altered.
            PtpLog.err("${PtpLog.opName(opCode)} threw ${e.message} after ${System.currentTimeMillis()-t0}ms")
            throw e
        }
    }

    // CLEAR_FEATURE(ENDPOINT_HALT): standard request, host-to-device, endpoint recipient.
    private fun clearHalt(endpoint: UsbEndpoint): Boolean = try {
        // controlTransfer reports failure as a negative value, so only a non-negative result
        // counts as cleared. The timeout is one second.
        conn.controlTransfer(0x02,
            0x01, 0, endpoint.address, null, 0, 1_000) >= 0
    } catch (e: Throwable) {
        PtpLog.err("clearHalt threw ${e.message}")
        false
    }

    /**
     * Routes through the guarded path, so a camera that answers with only a response container
     * yields an empty payload instead of an error.
     */
    private fun getObjectHandlesTransaction(): Pair<Int, ByteArray> {
        return guardedDataInTransaction(Ptp.OP_GET_OBJECT_HANDLES, intArrayOf(-1, 0, 0))
    }

    /**
     * Like attempt, but it branches on the first container found for txn. It applies no retries or
     * stall recovery, and a missing or unexpected container throws IOException.
     */
    private fun guardedDataInTransaction(opCode: Int, params: IntArray): Pair<Int, ByteArray> {
        val txn = txnId.getAndIncrement()
        writeCommand(opCode, txn, params)
        val response = readContainerFor(txn) ?: throw IOException(
            "${PtpLog.opName(opCode)} returned no container",
        )
        // Container type 3 is a bare response (no data phase), 2 is a data phase.
        return when (response.type) {
            Ptp.TYPE_RESPONSE -> response.code to ByteArray(0)
            // Because data arrived, a response container must still follow, and any bytes
            // over-read with the data are its start.
            Ptp.TYPE_DATA -> readResponse(response.overshoot, txn) to response.payload
            else -> throw IOException(
                "${PtpLog.opName(opCode)} returned container type ${response.type}",
            )
        }
    }

    /**
     * Reads containers until one for the awaited transaction arrives, skipping stale
     * ones. Returns null when nothing is assembled or after five stale containers.
     */
    private fun readContainerFor(txn: Int): PtpContainer? {
        var overshoot: ByteArray = EMPTY
        repeat(5) {
            // Overshoot from a skipped container is prepended. This lets a wanted container that
            // shared a transfer with a stale one still parse.
            val frame = assemblePtpContainer(readBuf, prefixedReader(overshoot) { b ->
                conn.bulkTransfer(bulkIn, b, b.size, 20_000)
            }) ?: return null
            // IDs at or above txn are accepted. With txn 7, containers with tid 5 and 6 are
            // skipped, and one with tid 7 or higher is returned.
            if (frame.tid >= txn) return frame
            PtpLog.ptp("skip stale container type=${frame.type} tid=${frame.tid} (want $txn)")
            overshoot = frame.overshoot
        }
        return null
    }

    /**
     * Assembles the data container into payload bytes plus any over-read tail. Each bulk read may
     * wait up to 20 seconds.
     */
    private fun readDataPhase(): PtpPayload =
        assemblePtpPayload(readBuf) { b -> conn.bulkTransfer(bulkIn, b, b.size, 20_000) }

    private fun readPastZlp(payloadBytes: Long): ByteArray {
        if (!expectsZlp(payloadBytes, bulkIn.maxPacketSize)) return EMPTY
        // A short 150 ms read: a zero-length packet returns 0 and is just logged, while real bytes
        // are returned for readResponse to parse. A timeout's negative result yields EMPTY.
        val n = conn.bulkTransfer(bulkIn, readBuf, readBuf.size, 150)
        if (n == 0) PtpLog.usb("consumed ZLP after ${payloadBytes}B data phase (mps=${bulkIn.maxPacketSize})")
        return if (n > 0) readBuf.copyOfRange(0, n) else EMPTY
    }

    /**
     * Passes 4 as the limit to awaitResponse. Each assembled frame's tail is kept in carry so the
     * next read begins with it.
     */
    private fun readResponse(overshoot: ByteArray = EMPTY, txn: Int): Int {
        var carry = overshoot
        return awaitResponse(txn, 4) {
            val frame = assemblePtpContainer(readBuf, prefixedReader(carry) { b ->
                conn.bulkTransfer(bulkIn, b, b.size, 20_000)
            })
            // A null frame resets carry, so old bytes are never replayed.
            carry = frame?.overshoot ?: EMPTY
            frame
        }
    }

    /**
     * Both pipes are cleared even if the first clear fails. The result is true if either
     * succeeded, which grants transaction its one retry.
     */
    private fun recoverFromStall(opCode: Int): Boolean {
        val inReset = clearHalt(bulkIn)
        val outReset = clearHalt(bulkOut)
        PtpLog.usb(
            "stall recovery after ${PtpLog.opName(opCode)} failure: " +
            "clearHalt in=$inReset out=$outReset",
        )
        return inReset || outReset
    }

    /**
     * Sends OpenSession with session ID 1 through attempt, which bypasses retries. A throw, or any
     * code other than OK or SessionAlreadyOpen, yields false.
     */
    private fun reopenSession(opCode: Int): Boolean {
        PtpLog.ptp("session lost during ${PtpLog.opName(opCode)} — re-opening session")
        reopening = true
        return try {
            val reopenResult = runCatching { attempt(Ptp.OP_OPEN_SESSION, intArrayOf(1), false).first }
            val resultCode = reopenResult.getOrNull() ?: return false
            if (resultCode == Ptp.RC_OK || resultCode == Ptp.RC_SESSION_ALREADY_OPEN) {
                PtpLog.ptp("session re-opened — retrying ${PtpLog.opName(opCode)}")
                true
            } else {
                PtpLog.err("session re-open refused rc=0x${resultCode.toString(16)}")
                false
            }
        } finally {
            // Cleared in finally, so a throw cannot leave the flag set and block later re-opens.
            reopening = false
        }
    }

    // Runs one operation with bounded recovery: a single stall clear after a thrown
    // failure, up to three backoff retries on retryable response codes, and one
    // session re-open when the camera reports the session as lost.
    private fun transaction(
        opCode: Int,
        params: IntArray,
        hasData: Boolean,
    ): Pair<Int, ByteArray> {
        // Each flag or counter bounds one kind of recovery, so the loop always ends.
        var stallRecovered = false
        var retries = 0
        var sessionReopened = false
        while (true) {
            val rc = try {
                attempt(opCode, params, hasData)
            } catch (failure: Throwable) {
                // Only the first thrown failure gets a stall clear. A later throw, or one where
                // neither pipe cleared, propagates to the caller.
                if (!stallRecovered && recoverFromStall(opCode)) {
                    stallRecovered = true
                    continue
                }
                throw failure
            }
            // A retryable code gets at most three reruns. A fourth retryable code falls through to
            // the checks below and is returned.
            if (PtpResponses.isRetryable(rc.first) && retries < 3) {
                retries++
                val delayMs = 200L shl (retries - 1) // 200,400,800
                PtpLog.ptp("${PtpLog.opName(opCode)} ${PtpResponses.describe(rc.first)} — retry $retries/3 in ${delayMs}ms")
                // Blocks the calling thread, for up to 1.4 seconds in total across the three
                // retries.
                Thread.sleep(delayMs)
                continue
            }
            // Self-heal a dropped session exactly once, unless this was the open or
            // close itself or we are already reopening (no recursion, no loops).
            if (PtpResponses.isSessionLost(rc.first) && !sessionReopened && !reopening &&
                opCode != Ptp.OP_OPEN_SESSION && opCode != Ptp.OP_CLOSE_SESSION && reopenSession(opCode)
            ) {
                // The original operation reruns. attempt takes a fresh ID, which is 1 because the
                // successful open reset the counter.
                sessionReopened = true
                continue
            }
            // Any remaining code, including failures, goes back for the caller to judge.
            return rc
        }
    }

    private fun writeCommand(opCode: Int, txn: Int, params: IntArray) {
        // The 12-byte header is followed by one 32-bit word per param. With one param the
        // container is 16 bytes: length, type, 16-bit opcode, transaction ID, param.
        val len = 12 + 4 * params.size
        val b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(len); b.putShort(Ptp.TYPE_COMMAND.toShort()) // command container
        b.putShort(opCode.toShort()); b.putInt(txn)
        for (p in params) b.putInt(p)
        val bytes = b.array()
        // A negative bulkTransfer result throws, and transaction treats that like any other throw.
        if (conn.bulkTransfer(bulkOut, bytes, bytes.size, 20_000) < 0) {
            throw IOException("command write failed (op 0x${opCode.toString(16)})")
        }
    }

    /**
     * Bypasses transaction, so no retry or recovery applies. Any throw, decline or non-OK response
     * returns null instead of throwing.
     */
    override fun getDeviceInfo(): PtpDeviceInfo? {
        return try {
            val txn = txnId.getAndIncrement()
            writeCommand(Ptp.OP_GET_DEVICE_INFO, txn, IntArray(0))
            val response = readContainerFor(txn) ?: return null
            if (response.type != Ptp.TYPE_DATA) {
                PtpLog.ptp("GetDeviceInfo declined (rc=0x${response.code.toString(16)})")
                return null
            }
            val rc = readResponse(response.overshoot, txn)
            if (rc != Ptp.RC_OK) return null
            PtpParse.deviceInfo(response.payload).also {
                // Caches the advertised operations that gate both partial-object paths.
                supportedOperations = it.operationsSupported
            }
        } catch (e: Throwable) { PtpLog.err("GetDeviceInfo threw ${e.message}"); null }
    }

    override fun closeSession() {
        // Failures are logged and never thrown. transaction also skips the session re-open step
        // for this opcode.
        runCatching { transaction(Ptp.OP_CLOSE_SESSION, IntArray(0), false) }.onFailure { PtpLog.err("CloseSession failed: ${it.message}") }
    }

    override fun openSession() {
        // Uses session ID 1. Stall and retry handling still apply, but there is no re-open for
        // this opcode.
        val rc = transaction(Ptp.OP_OPEN_SESSION, intArrayOf(1), false)
        if (rc.first != Ptp.RC_OK && rc.first != Ptp.RC_SESSION_ALREADY_OPEN) {
            // Neither OK nor SessionAlreadyOpen
            throw IOException("OpenSession failed: 0x${rc.first.toString(16)}")
        }
    }

    override fun getObjectHandles(): LongArray {
        val transaction = getObjectHandlesTransaction()
        // The helper receives both the code and the payload and decides what counts as success.
        return parseSuccessfulObjectHandles(transaction.first, transaction.second)
    }

    override fun getObjectInfo(handle: Long): PtpObjectInfo {
        // toInt keeps the handle's low 32 bits, matching the 32-bit command params. Handles above
        // Int.MAX_VALUE become negative but keep the same bits.
        val rc = transaction(Ptp.OP_GET_OBJECT_INFO, intArrayOf(handle.toInt()), true)
        if (rc.first != Ptp.RC_OK) throw IOException("GetObjectInfo 0x${rc.first.toString(16)}")
        return PtpParse.objectInfo(rc.second)
    }

    override fun getObject(handle: Long): ByteArray {
        val rc = transaction(Ptp.OP_GET_OBJECT, intArrayOf(handle.toInt()), true)
        if (rc.first != Ptp.RC_OK) throw IOException("GetObject 0x${rc.first.toString(16)}")
        return rc.second
    }

    override fun getObject(handle: Long, sizeBytes: Long): ByteArray {
        // Chunked only above 4 MiB and only when GetPartialObject was advertised, with 4 MiB
        // passed as the chunk size. Each chunk is its own transaction with its own retries.
        if (sizeBytes > 4 * 1024 * 1024 && Ptp.OP_GET_PARTIAL_OBJECT in supportedOperations) {
            return downloadKnownSize(sizeBytes, 4 * 1024 * 1024) { offset, length ->
                val rc = transaction(Ptp.OP_GET_PARTIAL_OBJECT, intArrayOf(handle.toInt(), offset.toInt(), length), true)
                if (rc.first != Ptp.RC_OK) throw IOException("GetPartialObject 0x${rc.first.toString(16)}")
                rc.second
            }
        }
        // Smaller objects, or cameras without the partial operation, use a single GetObject.
        return getObject(handle)
    }

    override fun getRealtimeObject(handle: Long, sizeBytes: Long): ByteArray {
        // Only handles from the event poll in remote mode take the vendor download. The handle is
        // dropped after success, and if the download throws it stays in the set.
        if (canonRemoteMode && handle in canonEventHandles) {
            val bytes = downloadCanonEosObject(handle, sizeBytes, 4 * 1024 * 1024, ::transaction)
            canonEventHandles.remove(handle)
            PtpLog.ptp("Canon EOS direct transfer complete h=0x${handle.toString(16)} ${bytes.size}B")
            return bytes
        }
        return getObject(handle, sizeBytes)
    }

    /**
     * Uses the same unguarded pattern as getDeviceInfo. A decline, a non-OK code, an empty payload
     * or any throw gives null.
     */
    override fun getThumb(handle: Long): ByteArray? {
        return try {
            val txn = txnId.getAndIncrement()
            writeCommand(Ptp.OP_GET_THUMB, txn, intArrayOf(handle.toInt()))
            val response = readContainerFor(txn) ?: return null
            if (response.type != Ptp.TYPE_DATA) {
                PtpLog.ptp("GetThumb h=$handle declined (no thumbnail)")
                return null
            }
            val rc = readResponse(response.overshoot, txn)
            if (rc != Ptp.RC_OK) null else response.payload.takeIf { it.isNotEmpty() }
        } catch (e: Throwable) {
            PtpLog.err("GetThumb h=$handle threw ${e.message}")
            null
        }
    }

    override fun openObjectStream(
        handle: Long,
        sizeBytes: Long,
        requireResume: Boolean,
    ): InputStream {
        // Negative sizes and the all-ones 32-bit size are both rejected before any command is
        // sent.
        if (sizeBytes < 0 || sizeBytes == 0xFFFF_FFFFL) {
            throw IOException("camera did not provide a trustworthy object size")
        }
        // The vendor partial operation is used only when the caller requires resume and the handle
        // came from the event poll in remote mode.
        val canonProtocol = requireResume && canonRemoteMode && handle in canonEventHandles
        val operationCode = if (canonProtocol) Ptp.OP_CANON_EOS_GET_PARTIAL_OBJECT else Ptp.OP_GET_PARTIAL_OBJECT
        // Without an advertised partial operation, objects above 4 MiB are refused, and smaller
        // ones use PtpReader's default stream.
        if (!canonProtocol && operationCode !in supportedOperations &&
            sizeBytes > 4 * 1024 * 1024
        ) {
            throw IOException("camera does not advertise bounded GetPartialObject")
        }
        if (!canonProtocol && operationCode !in supportedOperations) {
            return super.openObjectStream(handle, sizeBytes, requireResume)
        }
        // Each chunk request is a full transaction that must return OK. The second block sends
        // TransferComplete and forgets the handle on the vendor path, and does nothing on the
        // plain path.
        return PtpPartialInputStream(
            sizeBytes,
            4 * 1024 * 1024,
            { offset, length ->
                val rc = transaction(operationCode, intArrayOf(handle.toInt(), offset.toInt(), length), true)
                if (rc.first != Ptp.RC_OK) {
                    throw IOException("${PtpLog.opName(operationCode)} 0x${rc.first.toString(16)}")
                }
                rc.second
            },
            {
                if (canonProtocol) {
                    val rc = transaction(Ptp.OP_CANON_EOS_TRANSFER_COMPLETE, intArrayOf(handle.toInt()), false).first
                    if (rc != Ptp.RC_OK) throw IOException("Canon EOS TransferComplete 0x${rc.toString(16)}")
                    canonEventHandles.remove(handle)
                }
            },
        )
    }

    /**
     * Polls vendor events outside transaction, so a failure just yields null. Each new handle
     * reported joins the set that routes its download.
     */
    override fun getCanonEvents(): PtpParse.CanonEvents? {
        return try {
            val txn = txnId.getAndIncrement()
            writeCommand(Ptp.OP_CANON_EOS_GET_EVENT, txn, IntArray(0))
            val response = readContainerFor(txn) ?: return null
            if (response.type != Ptp.TYPE_DATA) return null
            if (readResponse(response.overshoot, txn) != Ptp.RC_OK) return null
            PtpParse.canonEosEvents(response.payload).also {
                canonEventHandles.addAll(it.newHandles)
            }
        } catch (e: Throwable) {
            PtpLog.err("Canon GetEvent threw ${e.message}")
            null
        }
    }

    /**
     * Reads the first two payload bytes as an unsigned little-endian value, so bytes 03 01 give
     * 259. A non-OK code or a payload under two bytes gives null.
     */
    override fun sonyObjectInMemory(): Int? {
        if (capability.brand != CameraBrand.SONY) return null
        val property = guardedDataInTransaction(Ptp.OP_GET_DEVICE_PROP_VALUE, intArrayOf(Ptp.PROP_SONY_OBJECT_IN_MEMORY))
        val data = property.second
        return if (property.first == Ptp.RC_OK && data.size >= 2) {
            ByteBuffer.wrap(data, 0, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xffff
        } else null
    }

    override fun cameraBatteryPercent(): Int? {
        // GetDevicePropValue(BatteryLevel)
        val property = guardedDataInTransaction(Ptp.OP_GET_DEVICE_PROP_VALUE, intArrayOf(Ptp.PROP_BATTERY_LEVEL))
        // A non-OK code gives null, and parsing of the payload is left to cameraBattery.
        return if (property.first == Ptp.RC_OK) PowerIntelligence.cameraBattery(property.second) else null
    }

    /**
     * Without an interrupt endpoint it returns null at once.
     */
    override fun pollEvent(timeoutMs: Int): PtpEvent? {
        val ep = interruptIn ?: return null
        // The buffer takes the endpoint packet size clamped to 8..64 bytes.
        val buf = ByteArray(maxOf(ep.maxPacketSize, 8).coerceAtMost(64))
        val startedAt = System.currentTimeMillis()
        return assembleInterruptEvent { scratch ->
            val remaining = timeoutMs - (System.currentTimeMillis() - startedAt)
            // Each read gets whatever remains of timeoutMs, at least 1 ms. A 500 ms poll that has
            // already spent 480 ms gives the next read 20 ms.
            val timeout = if (remaining < 1) 1L else remaining
            val n = conn.bulkTransfer(ep, buf, buf.size, timeout.toInt())
            // The copy and the returned count are both capped at scratch.size, and a negative
            // error count passes through unchanged.
            if (n > 0) System.arraycopy(buf, 0, scratch, 0, min(n, scratch.size))
            min(n, scratch.size)
        }.also {
            if (it != null) PtpLog.evt("USB event 0x${it.code.toString(16)} p1=${it.param1}")
        }
    }

    override fun prepareForEnumeration(deviceInfo: PtpDeviceInfo?) {
        val sonyRemoteAdvertised = deviceInfo?.operationsSupported
            ?.containsAll(setOf(Ptp.OP_SONY_SDIO_CONNECT, Ptp.OP_SONY_SDIO_GET_EXT_DEVICE_INFO)) == true
        // Nothing happens unless the brand matches or both handshake operations are advertised. A
        // matching brand without them is only logged, while a refused handshake throws.
        if (capability.brand != CameraBrand.SONY && !sonyRemoteAdvertised) return
        if (!sonyRemoteAdvertised) {
            PtpLog.err("Sony PC-Remote handshake unavailable: camera did not advertise 0x9201/0x9202")
            return
        }
        if (!runSonySdioHandshake(::transaction)) {
            throw IOException("Sony PC-Remote SDIO handshake was refused")
        }
        PtpLog.ptp("Sony PC-Remote ready: SDIO phases 1/2/ext-info/3 accepted")
    }

    override fun prepareRealtime(deviceInfo: PtpDeviceInfo?, plainHandles: LongArray): LongArray {
        val requiredOperations = setOf(
            Ptp.OP_CANON_EOS_SET_REMOTE_MODE,
            Ptp.OP_CANON_EOS_SET_EVENT_MODE,
            Ptp.OP_CANON_EOS_GET_EVENT,
            Ptp.OP_CANON_EOS_GET_PARTIAL_OBJECT,
            Ptp.OP_CANON_EOS_TRANSFER_COMPLETE,
        )
        // Plain handles come back unchanged unless the brand matches and all five operations are
        // advertised. A null deviceInfo counts as not advertised.
        if (capability.brand != CameraBrand.CANON ||
            deviceInfo?.operationsSupported?.containsAll(requiredOperations) != true
        ) {
            if (capability.brand == CameraBrand.CANON) {
                PtpLog.ptp("Canon staying in plain PTP: complete EOS retrieval operation set not advertised")
            }
            return plainHandles
        }
        val staged = stageCanonRemote(plainHandles) { opCode, params, hasData ->
            // GetObjectHandles goes through the guarded data-in path
            if (opCode == Ptp.OP_GET_OBJECT_HANDLES) getObjectHandlesTransaction() else transaction(opCode, params, hasData)
        }
        // stageCanonRemote's outcome alone decides the remote-mode flag. Its handle list is
        // returned whether or not remote mode stuck.
        canonRemoteMode = staged.remoteMode
        if (staged.remoteMode) {
            PtpLog.ptp("Canon EOS realtime ready: remote/event mode accepted; EOS partial retrieval armed")
        } else {
            PtpLog.err("Canon remote mode rolled back; continuing in plain PTP with diff delivery")
        }
        return staged.handles
    }

    override fun close() {
        // Each step is tried even if the other fails, and errors are logged, never thrown.
        try { conn.releaseInterface(iface) } catch (e: Throwable) { PtpLog.err("USB interface release failed during close: ${e.message}") }
        try { conn.close() } catch (e: Throwable) { PtpLog.err("USB connection close failed: ${e.message}") }
    }

    companion object {
        private val EMPTY = ByteArray(0)
        private const val CLASS_STILL_IMAGE = 6 // USB still-image (PTP) interface class
        /**
         * The last endpoint of each kind wins. Any bulk endpoint that is not IN is taken as OUT,
         * and only an IN interrupt endpoint is kept.
         */
        fun findEndpoints(iface: UsbInterface): Triple<UsbEndpoint?, UsbEndpoint?, UsbEndpoint?> {
            var i: UsbEndpoint? = null; var o: UsbEndpoint? = null; var int: UsbEndpoint? = null
            for (e in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(e)
                when (ep.type) {
                    UsbConstants.USB_ENDPOINT_XFER_BULK ->
                        if (ep.direction == UsbConstants.USB_DIR_IN) i = ep else o = ep
                    UsbConstants.USB_ENDPOINT_XFER_INT ->
                        if (ep.direction == UsbConstants.USB_DIR_IN) int = ep
                }
            }
            return Triple(i, o, int)
        }

        private fun tryOpenInterface(
            conn: UsbDeviceConnection,
            iface: UsbInterface,
            capability: CameraCapability,
            identity: CameraIdentity,
        ): PtpDevice? {
            val (bulkIn, bulkOut, interruptIn) = findEndpoints(iface)
            // Both bulk pipes are required, while the interrupt endpoint may be null.
            if (bulkIn == null || bulkOut == null) return null
            // The claim is forced, which on Android detaches a kernel driver bound to the
            // interface.
            if (!conn.claimInterface(iface, true)) return null
            return PtpDevice(conn, iface, bulkIn, bulkOut, interruptIn, capability, identity)
        }

        /** Find the PTP/still-image interface and open, else null. */
        fun open(device: UsbDevice, conn: UsbDeviceConnection): PtpDevice? {
            // The product name is preferred, with the manufacturer name used when it is null.
            val capability = CameraCapabilities.identify(
                device.vendorId,
                device.productName ?: device.manufacturerName,
            )
            // The serial read is wrapped because it can throw, and a failure leaves the serial
            // null.
            val serial = runCatching { device.serialNumber }
                .onFailure { PtpLog.err("USB serial unavailable: ${it.message}") }
                .getOrNull()
            val identity = CameraIdentity(device.vendorId, device.productId, serial)
            PtpLog.cap("USB vid=0x${device.vendorId.toString(16)} pid=0x${device.productId.toString(16)} " +
                "name=${device.productName ?: "?"} → ${capability.brand} (${capability.displayName})")
            // Sorting on a Boolean in descending order puts interfaces with an interrupt endpoint
            // first. The sort is stable, so device order holds within each group.
            val candidates = (0 until device.interfaceCount)
                .map { device.getInterface(it) }
                .filter { it.interfaceClass == CLASS_STILL_IMAGE }
                // Prefer interfaces that expose an interrupt (event) endpoint.
                .sortedByDescending { findEndpoints(it).third != null }
            // The first interface that opens is returned, and any remaining candidates are not
            // tried.
            for (iface in candidates) {
                val opened = tryOpenInterface(conn, iface, capability, identity)
                if (opened != null) {
                    PtpLog.usb("claimed still-image interface #${iface.id} of ${candidates.size} candidate(s)")
                    return opened
                }
                PtpLog.err("still-image interface #${iface.id} found but claim/endpoints failed")
            }
            // Logged only when no candidate exists. When candidates existed but none opened, the
            // per-interface errors already explain the null.
            if (candidates.isEmpty()) {
                PtpLog.err("no still-image (class 6) interface across ${device.interfaceCount} " +
                    "— camera likely not in PC/PTP mode")
            }
            return null
        }
    }
}
