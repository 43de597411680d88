package com.calsarex.camera.net

/** What happened to a photo in the upload queue; [level] gives its severity. */
enum class LogKind { RECEIVED, UPLOADING, UPLOADED, FAILED, SKIPPED, RETRY, NEEDS_MANUAL, REQUEUED }
