package com.calsarex.camera.util

/** Classifies files by extension as camera RAW or JPEG. */
object RawFormats {

    /** Extensions treated as camera RAW files. */
    private val RAW_EXTENSIONS = setOf(
        "cr2", "cr3", "crw", "nef", "nrw", "arw", "sr2", "srf", "raf", "rw2",
        "orf", "pef", "srw", "dng", "raw", "3fr", "fff", "iiq", "rwl", "x3f"
    )

    /** Extensions treated as JPEG. */
    private val JPEG_EXTENSIONS = setOf("jpg", "jpeg", "jpe", "jfif")

    /**
     * For example, "DCIM/IMG_0001.CR2" gives "img_0001". Any folder path is removed before the
     * extension is cut.
     */
    fun baseName(filename: String): String =
        filename.substringAfterLast('/').substringBeforeLast('.').lowercase()

    /**
     * Case-insensitive. "a.tar.CR2" gives "cr2", and a name without a dot gives "", which matches
     * neither set.
     */
    fun extensionOf(filename: String): String =
        filename.substringAfterLast('.', "").lowercase()

    fun isJpeg(filename: String): Boolean = extensionOf(filename) in JPEG_EXTENSIONS

    fun isRaw(filename: String): Boolean = extensionOf(filename) in RAW_EXTENSIONS

}
