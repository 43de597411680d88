package com.calsarex.camera.util

/** Why one local image was skipped or failed on import. */
enum class LocalIngestIssue {
    UNSUPPORTED,
    CORRUPT,
    CHANGED_DURING_READ,
    TOO_LARGE,
    CANCELLED,
    QUEUE_FAILED,
    OPEN_FAILED,
    RAW_NO_PREVIEW,
    DECODE_UNSUPPORTED,
    CONVERSION_FAILED,
}
