// Stand-in for a camera body's identity: the names and USB ids a real camera reports over PTP,
// PTP/IP and USB. Part of the camera stand-in (stubs/camera, see README).
package stubs.camera

/**
 * What the stand-in camera says about itself. [friendlyName] goes in the PTP/IP InitCommandAck,
 * where the app picks the brand from it; [manufacturer] and [model] go in DeviceInfo; the USB
 * ids and names describe the UsbDevice. [serial] null is a camera that reports no USB serial
 * number, so a reconnect can't prove it is the same body.
 */
data class CameraModel(
    val friendlyName: String = "Nikon Z 6 (stand-in)",
    val manufacturer: String = "Nikon Corporation",
    val model: String = "Z 6",
    val firmware: String = "1.00",
    val usbVendorId: Int = 0x04B0,
    val usbProductId: Int = 0x0443,
    val serial: String? = null,
    val batteryPercent: Int = 80,
)
