/*
 * Picks handles of photos not flagged auto whose capture date parses to a time at or after since,
 * in input order with duplicates removed.
 */
package com.calsarex.camera.ptp

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object CaptureDateSelection {
    private val formatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")

    fun handlesSince(photos: List<CameraBrowser.Photo>, since: LocalDateTime): Set<Long> =
        photos.asSequence()
            .filterNot { it.auto }
            .filter {
                val captured = parse(it.captureDate)
                captured != null && !captured.isBefore(since)
            }
            .mapTo(LinkedHashSet()) { it.handle }

    fun parse(value: String?): LocalDateTime? {
        if (value == null) return null
        // Only the first 15 characters are parsed, so anything after the yyyyMMddTHHmmss part is
        // ignored, and a shorter or malformed value gives null.
        val local = value.take(15)
        return try {
            LocalDateTime.parse(local, formatter)
        } catch (_: DateTimeParseException) {
            null
        }
    }
}
