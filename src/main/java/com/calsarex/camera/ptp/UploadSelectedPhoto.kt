package com.calsarex.camera.ptp

import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.net.UploadManager
import com.calsarex.camera.util.RawFormats
import kotlin.jvm.internal.Ref

/**
 * Upload one selected photo from the camera and update the counters and
 * progress. An accepted photo is marked confirmed. If streaming throws, the
 * photo stays on the camera and is recorded as needing manual action
 * through [UploadManager.recordSourceNeedsManual]; it is marked confirmed
 * only when that call returns true.
 */
internal suspend fun CameraBrowser.uploadSelectedPhoto(
    p: CameraBrowser.Photo,
    reader: PtpReader,
    accepted: Ref.IntRef, rawSkipped: Ref.IntRef, done: Ref.IntRef,
    targets: List<CameraBrowser.Photo>,
) {
    // The object info is built from the listed size, name and capture date, with storageId passed
    // as 0.
    val info = PtpObjectInfo(
        storageId = 0, compressedSize = p.sizeBytes,
        filename = p.filename, captureDate = p.captureDate,
    )
    val src = if (networkHint) CapturedPhoto.Source.WIFI else CapturedPhoto.Source.USB
    // A thrown failure falls back to PERSIST_FAILED below, so a failed RAW file still counts as
    // skipped.
    runCatching {
        streamCameraObject(
            reader = reader, objectHandle = p.sourceHandle,
            objectInfo = info, markSkipOnFail = false, source = src,
        ).second
    }.onSuccess { result ->
        if (result == UploadManager.StreamedResult.ACCEPTED) {
            // Only ACCEPTED counts and confirms. Any other result leaves the photo unconfirmed and
            // uncounted.
            accepted.element++
            markConfirmed(p.sourceHandle)
        }
    }.onFailure { t ->
        PtpLog.err("submit failed for ${p.filename}: ${t.message}")
        // The outcome is unknown, so the photo stays on the camera and is
        // recorded for manual action.
        if (uploads.recordSourceNeedsManual(
                p.filename, src,
                "Couldn't safely accept this photo — it stays on the camera; try again",
            )) markConfirmed(p.sourceHandle)
    }.getOrElse { UploadManager.StreamedResult.PERSIST_FAILED }.let {
        // A RAW file counts as skipped when it wasn't accepted.
        if (RawFormats.isRaw(p.filename)
            && it != UploadManager.StreamedResult.ACCEPTED) rawSkipped.element++
    }
    // Done and progress advance for every photo whatever the outcome, so progress reaches
    // targets.size after the last one.
    done.element++
    _progress.value = done.element to targets.size
}
