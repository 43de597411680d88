// Stand-in for a camera, the whole of it: the image files of a folder served as a PTP camera over
// Wi-Fi (PTP/IP on 127.0.0.1) and over a USB cable (behind Robolectric's USB shadows), one PTP
// engine for both. Part of the camera stand-in (stubs/camera, see README).
package stubs.camera

import android.content.Context
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment

/**
 * A camera whose card is [folder]: files already there are the card, files added later are new
 * shots (ObjectAdded). Tests keep one per test and [close] it.
 */
class CameraStandIn(val folder: File, val model: CameraModel = CameraModel()) : Closeable {

    val camera = PtpCamera(folder, model)
    val usb = UsbCameraPort(camera)
    private var ptpIp: PtpIpServer? = null

    /** Serves PTP/IP on 127.0.0.1:[port] (0: any free port); returns the port. */
    fun servePtpIp(port: Int = 15740): Int =
        (ptpIp ?: PtpIpServer(camera, port).also { ptpIp = it }).boundPort

    /** Plugs the USB cable in (needs the shadows named in UsbShadows.kt). */
    fun plugInUsb(context: Context = RuntimeEnvironment.getApplication()) = usb.attach(context)

    fun unplugUsb(context: Context = RuntimeEnvironment.getApplication()) = usb.detach(context)

    override fun close() {
        ptpIp?.close()
        if (usb.attached) runCatching { unplugUsb() }
        camera.close()
    }

    companion object {
        /**
         * For the start command: `-Dcamera.port=N` serves PTP/IP on N, `-Dcamera.usb=true` plugs
         * the USB camera in, `-Dcamera.folder=DIR` picks the card (default: a new folder with
         * three sample photos and one RAW). Null when neither camera.port nor camera.usb is set.
         */
        fun startFromSystemProperties(): CameraStandIn? {
            val port = System.getProperty("camera.port")?.toInt()
            val usb = System.getProperty("camera.usb").toBoolean()
            if (port == null && !usb) return null
            val folder = System.getProperty("camera.folder")?.let(::File)
                ?: Files.createTempDirectory("camera-card").toFile().also { card ->
                    listOf(0xC0392B, 0x2980B9, 0x27AE60).forEachIndexed { i, color ->
                        SamplePhotos.write(File(card, "DSC_000${i + 1}.JPG"), color)
                    }
                    SamplePhotos.write(File(card, "DSC_0004.NEF"), 0x8E44AD)
                }
            return CameraStandIn(folder).apply {
                val served = port?.let { servePtpIp(it) }
                if (usb) plugInUsb()
                println("Camera stand-in: card $folder" + (served?.let { ", PTP/IP on 127.0.0.1:$it" } ?: "") +
                    (if (usb) ", USB plugged in" else ""))
            }
        }
    }
}
