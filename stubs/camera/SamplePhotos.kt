// Stand-in for the photos a camera takes: small JPEGs made on the spot (never fetched), with the
// EXIF capture date and embedded EXIF thumbnail a camera writes. Used by tests and runs to fill
// the stand-in's folder. Part of the camera stand-in (stubs/camera, see README).
package stubs.camera

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

object SamplePhotos {

    /**
     * Writes a [width]×[height] JPEG of one [color] (0xRRGGBB) to [file], taken at [taken]; the
     * file appears whole (written beside it, then renamed) as a camera's finished shot would.
     */
    fun write(file: File, color: Int, taken: Date = Date(), width: Int = 640, height: Int = 480): File {
        val image = jpeg(color, width, height)
        val exif = exif(SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(taken), jpeg(color, 160, 120))
        val segment = ByteBuffer.allocate(4 + exif.size).putShort(0xFFE1.toShort()).putShort((2 + exif.size).toShort()).put(exif)
        val part = File(file.parentFile, ".${file.name}.part")
        part.outputStream().use { out ->
            out.write(image, 0, 2) // SOI
            out.write(segment.array())
            out.write(image, 2, image.size - 2)
        }
        part.setLastModified(taken.time)
        check(part.renameTo(file)) { "could not write $file" }
        return file
    }

    private fun jpeg(color: Int, width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, width, height, IntArray(width * height) { color }, 0, width)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /**
     * APP1 body: "Exif\0\0" and a little-endian TIFF with IFD0 (DateTime, Exif IFD pointer), the
     * Exif IFD (DateTimeOriginal) and IFD1 (JPEG thumbnail offset and length).
     */
    private fun exif(date: String, thumb: ByteArray): ByteArray {
        val ifd0 = 8
        val exifIfd = ifd0 + 2 + 2 * 12 + 4
        val ifd1 = exifIfd + 2 + 12 + 4
        val dateAt = ifd1 + 2 + 3 * 12 + 4
        val thumbAt = dateAt + 20
        val tiff = ByteBuffer.allocate(thumbAt + thumb.size).order(ByteOrder.LITTLE_ENDIAN)
        fun entry(tag: Int, type: Int, count: Int, value: Int) {
            tiff.putShort(tag.toShort()).putShort(type.toShort()).putInt(count).putInt(value)
        }
        tiff.put('I'.code.toByte()).put('I'.code.toByte()).putShort(42).putInt(ifd0)
        tiff.putShort(2); entry(0x0132, ASCII, 20, dateAt); entry(0x8769, LONG, 1, exifIfd); tiff.putInt(ifd1)
        tiff.putShort(1); entry(0x9003, ASCII, 20, dateAt); tiff.putInt(0)
        tiff.putShort(3); entry(0x0103, SHORT, 1, 6); entry(0x0201, LONG, 1, thumbAt); entry(0x0202, LONG, 1, thumb.size)
        tiff.putInt(0)
        tiff.put((date + "\u0000").toByteArray(Charsets.US_ASCII)).put(thumb)
        return "Exif\u0000\u0000".toByteArray(Charsets.US_ASCII) + tiff.array()
    }

    private const val SHORT = 3
    private const val ASCII = 2
    private const val LONG = 4
}
