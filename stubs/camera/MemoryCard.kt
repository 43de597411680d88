// Stand-in for a camera's memory card: the image files of one folder, seen as PTP objects.
// Part of the camera stand-in (stubs/camera, see README).
package stubs.camera

import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each image file at the top of [folder] is one object with a handle that stays the same while
 * the file does. A file that appears later is taken once its size stopped changing between two
 * scans (the camera finished writing it). Thumbnails are the files' embedded EXIF ones.
 */
internal class MemoryCard(private val folder: File) {

    class Entry(
        val handle: Int,
        val file: File,
        val format: Int,
        val size: Long,
        /** PTP DateTime string, "YYYYMMDDThhmmss". */
        val captureDate: String,
        val thumb: ByteArray?,
        val thumbWidth: Int,
        val thumbHeight: Int,
        val width: Int,
        val height: Int,
    )

    private val entries = LinkedHashMap<String, Entry>()
    /** Sizes of files seen once and not taken yet. */
    private val growing = HashMap<String, Long>()
    private var nextHandle = 1

    init {
        synchronized(this) { imageFiles().forEach { take(it) } }
    }

    /** Rescans the folder; returns the entries that appeared since the last scan. */
    @Synchronized
    fun scan(): List<Entry> {
        val files = imageFiles()
        val names = files.mapTo(HashSet()) { it.name }
        entries.keys.retainAll(names)
        growing.keys.retainAll(names)
        val added = ArrayList<Entry>()
        for (file in files) {
            if (file.name in entries) continue
            val size = file.length()
            if (growing.put(file.name, size) == size) {
                growing.remove(file.name)
                added += take(file)
            }
        }
        return added
    }

    @Synchronized
    fun handles(): List<Entry> = entries.values.toList()

    @Synchronized
    fun entry(handle: Int): Entry? = entries.values.firstOrNull { it.handle == handle }

    private fun imageFiles(): List<File> =
        (folder.listFiles() ?: emptyArray())
            .filter { it.isFile && !it.name.startsWith(".") && extensionOf(it) in IMAGE_EXTENSIONS }
            .sortedWith(compareBy({ it.lastModified() }, { it.name }))

    private fun take(file: File): Entry {
        val exif = runCatching { ExifInterface(file) }.getOrNull()
        val thumb = exif?.takeIf { it.hasThumbnail() && it.isThumbnailCompressed }?.thumbnailBytes
        val taken = exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            ?.let { runCatching { EXIF_DATE.get()!!.parse(it) }.getOrNull() }
            ?: Date(file.lastModified())
        return Entry(
            handle = nextHandle++,
            file = file,
            format = formatOf(file),
            size = file.length(),
            captureDate = PTP_DATE.get()!!.format(taken),
            thumb = thumb,
            thumbWidth = exif?.getAttributeInt(ExifInterface.TAG_THUMBNAIL_IMAGE_WIDTH, 0) ?: 0,
            thumbHeight = exif?.getAttributeInt(ExifInterface.TAG_THUMBNAIL_IMAGE_LENGTH, 0) ?: 0,
            width = exif?.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0) ?: 0,
            height = exif?.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0) ?: 0,
        ).also { entries[file.name] = it }
    }

    companion object {
        const val FORMAT_UNDEFINED = 0x3000
        const val FORMAT_EXIF_JPEG = 0x3801
        const val FORMAT_TIFF = 0x380D
        const val FORMAT_PNG = 0x380B
        const val FORMAT_JFIF = 0x3808

        private val RAW_EXTENSIONS = setOf(
            "cr2", "cr3", "nef", "nrw", "arw", "raf", "rw2", "orf", "pef", "dng", "srw",
        )
        private val IMAGE_EXTENSIONS = RAW_EXTENSIONS + setOf("jpg", "jpeg", "tif", "tiff", "png", "heic", "heif")

        private val EXIF_DATE = ThreadLocal.withInitial { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US) }
        private val PTP_DATE = ThreadLocal.withInitial { SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US) }

        private fun extensionOf(file: File) = file.name.substringAfterLast('.', "").lowercase()

        /** PTP ObjectFormatCode; RAW and HEIF files have no standard code, so they are Undefined. */
        fun formatOf(file: File): Int = when (extensionOf(file)) {
            "jpg", "jpeg" -> FORMAT_EXIF_JPEG
            "tif", "tiff" -> FORMAT_TIFF
            "png" -> FORMAT_PNG
            else -> FORMAT_UNDEFINED
        }
    }
}
