package com.calsarex.camera.capture

/** Where a [CapturedPhoto] is on its way to the event. */
enum class UploadStage { QUEUED, UPLOADING, UPLOADED, FAILED }
