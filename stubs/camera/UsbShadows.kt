// Stand-ins for Android's USB host service and device connection under Robolectric: the
// permission question answered as UsbCameraPort.permissionAnswer says, and the bulk, interrupt
// and control transfers of the stand-in camera's connections handed to UsbCameraPort.
// Tests and runs that plug the USB camera in name both: @Config(shadows = [ShadowCameraUsbManager::class,
// ShadowCameraUsbConnection::class]). Part of the camera stand-in (stubs/camera, see README).
package stubs.camera

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

@Implements(UsbManager::class)
class ShadowCameraUsbManager : ShadowUsbManager() {

    /** The system's permission dialog: the answer comes back through [pi] as on a phone. */
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val answer = UsbCameraPort.forDevice(device)?.permissionAnswer ?: return
        if (answer) grantPermission(device)
        val result = Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, answer)
        pi.send(RuntimeEnvironment.getApplication(), 0, result)
    }

    /** A camera that was unplugged can't be opened. */
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        val port = UsbCameraPort.forDevice(device)
        if (port != null && !port.attached) return null
        return super.openDevice(device)
    }
}

@Implements(UsbDeviceConnection::class)
class ShadowCameraUsbConnection : ShadowUsbDeviceConnection() {

    @RealObject private lateinit var realConnection: UsbDeviceConnection

    /** The stand-in camera's side of this connection; null for other devices. */
    private val camera: UsbCameraPort.Connection? by lazy {
        UsbCameraPort.forDevice(ReflectionHelpers.getField<UsbDevice>(realConnection, "mDevice"))?.connect()
    }

    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean =
        camera?.claim() ?: super.claimInterface(intf, force)

    @Implementation
    override fun releaseInterface(intf: UsbInterface): Boolean =
        if (camera != null) true else super.releaseInterface(intf)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        camera?.transfer(endpoint, buffer, 0, length, timeout) ?: super.bulkTransfer(endpoint, buffer, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        camera?.transfer(endpoint, buffer, offset, length, timeout)
            ?: super.bulkTransfer(endpoint, buffer, offset, length, timeout)

    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
    ): Int = camera?.control(length) ?: super.controlTransfer(requestType, request, value, index, buffer, length, timeout)

    @Implementation
    protected fun close() {
        camera?.close()
    }
}
