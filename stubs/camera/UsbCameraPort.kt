// Stand-in for the camera on a USB cable: a UsbDevice with a still-image (PTP) interface,
// plugged in and out through Robolectric's ShadowUsbManager, and the PTP-over-USB bulk and
// interrupt pipes of each opened connection, answered by the shared PtpCamera engine.
// Part of the camera stand-in (stubs/camera, see README).
package stubs.camera

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/**
 * PTP over USB: each container is `u32 length, u16 type (1 command, 2 data, 3 response,
 * 4 event), u16 code, u32 transaction id` and parameters or data. Commands arrive on bulk OUT;
 * the data container (ended by a zero-length packet when it fills whole packets) and the
 * response wait on bulk IN; events come from the interrupt endpoint.
 */
class UsbCameraPort(private val camera: PtpCamera, deviceNumber: Int = 1) {

    val device: UsbDevice = buildDevice(camera.model, "/dev/bus/usb/001/%03d".format(deviceNumber))

    /** The photographer's answer to the USB permission question; null leaves it unanswered. */
    @Volatile var permissionAnswer: Boolean? = true

    @Volatile var attached = false
        private set
    /** Counts plug-ins: a connection opened before the cable went out stays dead after it is back. */
    @Volatile private var plugCount = 0

    /** Plugs the cable in; a device list with a camera in it means the phone is a USB host. */
    fun attach(context: Context) {
        ports[device.deviceName] = this
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        usbManagerShadow(context).addOrUpdateUsbDevice(device, false)
        plugCount++
        attached = true
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Unplugs the cable: open connections fail from now on and the permission is gone. */
    fun detach(context: Context) {
        attached = false
        usbManagerShadow(context).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    internal fun connect(): Connection = Connection(camera.newSession())

    /** One opened UsbDeviceConnection. Transfers fail with -1 once the cable is out or it is closed. */
    internal inner class Connection(private val session: PtpCamera.Session) {
        private val plug = plugCount
        private val bulkIn = ArrayDeque<ByteArray>()
        private var inOffset = 0
        private val out = ByteArrayOutputStream()
        private var pendingEvent = ByteArray(0)
        @Volatile private var closed = false

        private val usable get() = attached && plug == plugCount && !closed

        fun transfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
            if (!usable) return -1
            return when {
                endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT -> readEvent(buffer, offset, length, timeoutMs)
                endpoint.direction == UsbConstants.USB_DIR_OUT -> write(buffer, offset, length)
                else -> read(buffer, offset, length)
            }
        }

        @Synchronized
        private fun write(buffer: ByteArray, offset: Int, length: Int): Int {
            out.write(buffer, offset, length)
            while (out.size() >= 12) {
                val bytes = out.toByteArray()
                val header = le(bytes)
                val size = header.int
                if (bytes.size < size) break
                out.reset()
                out.write(bytes, size, bytes.size - size)
                val type = header.short.toInt()
                val op = header.short.toInt() and 0xFFFF
                val txn = header.int
                if (type != TYPE_COMMAND) continue
                val params = IntArray((size - 12) / 4) { header.int }
                val reply = camera.answer(session, op, params)
                reply.data?.let { data ->
                    bulkIn += container(TYPE_DATA, op, txn, data.size).put(data).array()
                    if ((12 + data.size) % MAX_PACKET == 0) bulkIn += ByteArray(0)
                }
                bulkIn += container(TYPE_RESPONSE, reply.code, txn, 4 * reply.params.size)
                    .apply { reply.params.forEach { putInt(it) } }.array()
            }
            return length
        }

        /** One bulk IN transfer: the next piece of the waiting container, 0 for a zero-length packet. */
        @Synchronized
        private fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // The camera answers at once, so an empty pipe would time out: report that at once.
            val head = bulkIn.peekFirst() ?: return -1
            val n = minOf(length, head.size - inOffset)
            System.arraycopy(head, inOffset, buffer, offset, n)
            inOffset += n
            if (inOffset == head.size) { bulkIn.removeFirst(); inOffset = 0 }
            return n
        }

        private fun readEvent(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
            if (pendingEvent.isEmpty()) {
                val event = session.events.poll(timeoutMs.toLong().coerceAtLeast(1), TimeUnit.MILLISECONDS) ?: return -1
                pendingEvent = container(TYPE_EVENT, event.code, -1, 4).putInt(event.param1).array()
            }
            val n = minOf(length, pendingEvent.size)
            System.arraycopy(pendingEvent, 0, buffer, offset, n)
            pendingEvent = pendingEvent.copyOfRange(n, pendingEvent.size)
            return n
        }

        /** CLEAR_FEATURE and other control requests succeed while the cable is in. */
        fun control(length: Int): Int = if (usable) length.coerceAtLeast(0) else -1

        fun claim(): Boolean = usable

        fun close() {
            closed = true
            session.close()
        }
    }

    companion object {
        private const val TYPE_COMMAND = 1
        private const val TYPE_DATA = 2
        private const val TYPE_RESPONSE = 3
        private const val TYPE_EVENT = 4
        private const val MAX_PACKET = 512
        private val ports = ConcurrentHashMap<String, UsbCameraPort>()

        /** The stand-in camera behind [device], or null for any other device. */
        internal fun forDevice(device: UsbDevice?): UsbCameraPort? = device?.let { ports[it.deviceName] }

        private fun le(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        private fun container(type: Int, code: Int, txn: Int, payload: Int): ByteBuffer =
            ByteBuffer.allocate(12 + payload).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12 + payload).putShort(type.toShort()).putShort(code.toShort()).putInt(txn)

        private fun usbManagerShadow(context: Context): ShadowCameraUsbManager =
            Shadow.extract<Any>(context.getSystemService(UsbManager::class.java)) as? ShadowCameraUsbManager
                ?: error("The USB camera needs @Config(shadows = [ShadowCameraUsbManager::class, ShadowCameraUsbConnection::class])")

        private fun buildDevice(model: CameraModel, name: String): UsbDevice {
            val still = UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1)
            still.setEndpoints(
                arrayOf(
                    UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0),
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0),
                    UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8),
                ),
            )
            val configuration = UsbConfiguration(1, "PTP", 0x80, 250)
            configuration.setInterfaces(arrayOf(still))
            val serialReader = object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?): String? = model.serial
            }
            return UsbDevice.Builder(
                name, model.usbVendorId, model.usbProductId, 0, 0, 0,
                model.manufacturer, model.model, model.firmware, arrayOf(configuration), model.serial,
                false, false, false, false, false,
            ).build(serialReader)
        }
    }
}
