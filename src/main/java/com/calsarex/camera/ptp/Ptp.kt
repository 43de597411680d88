/*
 * Holds the PTP operation, event, device-property, container-type and response codes used on the
 * link, including Sony and Canon EOS extension codes. It also turns an object's format code, or
 * failing that its file name, into a file extension and MIME type pair.
 */
package com.calsarex.camera.ptp

object Ptp {
    // Operation codes.
    const val OP_GET_DEVICE_INFO = 0x1001
    const val OP_OPEN_SESSION = 0x1002
    const val OP_CLOSE_SESSION = 0x1003
    const val OP_GET_OBJECT_HANDLES = 0x1007
    const val OP_GET_OBJECT_INFO = 0x1008
    const val OP_GET_OBJECT = 0x1009
    const val OP_GET_THUMB = 0x100A
    const val OP_GET_DEVICE_PROP_VALUE = 0x1015
    const val OP_GET_PARTIAL_OBJECT = 0x101B

    // Sony extensions.
    const val OP_SONY_SDIO_CONNECT = 0x9201
    const val OP_SONY_SDIO_GET_EXT_DEVICE_INFO = 0x9202

    // Sony ObjectInMemory pseudo-handle.
    const val SONY_OBJECT_IN_MEMORY_HANDLE = 0xFFFFC001L
    // Sony ObjectInMemory device property.
    const val PROP_SONY_OBJECT_IN_MEMORY = 0xD215

    // Canon EOS extensions.
    const val OP_CANON_EOS_GET_EVENT = 0x9116
    const val OP_CANON_EOS_SET_REMOTE_MODE = 0x9114
    const val OP_CANON_EOS_SET_EVENT_MODE = 0x9115
    // 0x9117 — acks a partial-object transfer as fully consumed.
    const val OP_CANON_EOS_TRANSFER_COMPLETE = 0x9117
    // Canon EOS partial-object fetch.
    const val OP_CANON_EOS_GET_PARTIAL_OBJECT = 0x9107

    // Canon EOS object-added event types.
    val CANON_EOS_OBJECT_ADDED_TYPES = setOf(0xC181, 0xC1A7)

    // Object-added and related event codes.
    const val EV_OBJECT_ADDED = 0x4002
    const val EV_SONY_OBJECT_ADDED = 0xC201
    const val EV_SONY_OBJECT_REMOVED = 0xC202
    const val EV_SONY_DEVICE_PROP_CHANGED = 0xC203

    // Device properties used in ladders.
    const val PROP_BATTERY_LEVEL = 0x5001

    // Container types.
    const val TYPE_COMMAND = 1
    const val TYPE_DATA = 2
    const val TYPE_RESPONSE = 3
    const val TYPE_EVENT = 4

    // Response codes.
    const val RC_OK = 0x2001
    const val RC_GENERAL_ERROR = 0x2002
    const val RC_SESSION_NOT_OPEN = 0x2003
    const val RC_INVALID_TRANSACTION_ID = 0x2004
    const val RC_STORE_NOT_AVAILABLE = 0x2013
    const val RC_INCOMPLETE_TRANSFER = 0x2007
    const val RC_DEVICE_BUSY = 0x2019
    const val RC_SESSION_ALREADY_OPEN = 0x201E

    /** Format-code → (extension, MIME) table. */
    private val FORMATS = mapOf(
        0x3801 to ("jpg" to "image/jpeg"),
        0x3808 to ("jfif" to "image/jpeg"),
        0x3804 to ("bmp" to "image/bmp"),
        0x380B to ("png" to "image/png"),
        0x380D to ("tif" to "image/tiff"),
        0xB101 to ("dng" to "image/x-adobe-dng"),
        0xB103 to ("raw" to "image/x-dcraw"),
    )

    fun formatToMeta(format: Int, fallbackName: String): Pair<String, String> {
        // A known format code wins over the name, so 0x3801 gives ("jpg", "image/jpeg") whatever
        // fallbackName says.
        FORMATS[format]?.let { return it }
        // With no dot in fallbackName the default "jpg" is used, so "IMG_0001" maps to ("jpg",
        // "image/jpeg"), while "A.CR3" lowercases to "cr3" and maps to "image/x-dcraw". A name
        // ending in a dot yields an empty extension.
        val ext = fallbackName.substringAfterLast('.', "jpg").lowercase()
        // Raw formats from several makers, and "dng", all share "image/x-dcraw" here. Any
        // extension not listed, including an empty one, falls to "application/octet-stream".
        val mime = when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "heif", "heic" -> "image/heic"
            "cr2", "cr3", "nef", "arw", "orf", "rw2", "raf", "dng" -> "image/x-dcraw"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
        // The extension is returned even when the MIME type is the generic fallback, so "x.mov"
        // gives ("mov", "application/octet-stream").
        return ext to mime
    }
}
