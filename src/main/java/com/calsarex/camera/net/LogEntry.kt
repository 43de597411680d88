package com.calsarex.camera.net

/** A single upload-history event. */
data class LogEntry(
    val tsMillis: Long,
    val kind: LogKind,
    val filename: String? = null,
    val detail: String? = null,
)
