/*
 * Classifies an image by file extension first and MIME type second into pass-through, JPEG
 * transcode, RAW preview or rejection, and renames the output to match.
 */
package com.calsarex.camera.util

internal object LocalImagePolicy {
  enum class Action {
    PASS_THROUGH,
    TRANSCODE_JPEG,
    RAW_PREVIEW,
    REJECT,
  }

  data class Decision(
    val action: Action,
    val normalizedMime: String,
    val reason: String? = null,
  )

  fun decide(filename: String, mime: String?): Decision {
    /**
     * The extension wins over the MIME type, so "photo.HEIC" transcodes even if the MIME type says
     * image/png. A name without a dot gives "" and falls through.
     */
    val ext = filename.substringAfterLast('.', "").lowercase()
    when (ext) {
      "jpg", "jpeg", "jpe", "jfif" -> return Decision(Action.PASS_THROUGH, "image/jpeg")
      "png" -> return Decision(Action.PASS_THROUGH, "image/png")
      "webp" -> return Decision(Action.PASS_THROUGH, "image/webp")
      "heic", "heif", "avif" -> return Decision(Action.TRANSCODE_JPEG, "image/jpeg")
      "dng", "cr2", "cr3", "nef", "arw", "orf", "rw2", "raf" ->
        return Decision(
          action = Action.RAW_PREVIEW,
          normalizedMime = "image/jpeg",
        )
      "bmp", "gif" -> return Decision(Action.TRANSCODE_JPEG, "image/jpeg")
    }
    /**
     * This is reached only for unknown extensions, and a null MIME type ends in REJECT.
     */
    val normalized = mime?.lowercase()
    when (normalized) {
      "image/jpeg", "image/png", "image/webp" ->
        return Decision(Action.PASS_THROUGH, normalized)
      "image/heic", "image/heif", "image/avif", "image/bmp", "image/gif" ->
        return Decision(Action.TRANSCODE_JPEG, "image/jpeg")
    }
    return Decision(Action.REJECT, "", "Unsupported or unknown image type")
  }

  fun outputName(filename: String, action: Action): String =
    when (action) {
      // Only the last extension is swapped, so "a.b.heic" becomes "a.b.jpg". A name without a dot
      // is kept whole, so "raw" becomes "raw.jpg".
      Action.TRANSCODE_JPEG, Action.RAW_PREVIEW -> "${filename.substringBeforeLast('.')}.jpg"
      Action.PASS_THROUGH, Action.REJECT -> filename
    }
}
