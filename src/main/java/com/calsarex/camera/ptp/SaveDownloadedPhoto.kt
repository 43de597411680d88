package com.calsarex.camera.ptp

import com.calsarex.camera.util.MediaSaver

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.sync.withLock

private suspend fun CameraBrowser.saveDownloadedPhoto(
    photo: CameraBrowser.Photo, reader: PtpReader, ok: Ref.IntRef, done: Ref.IntRef, targets: List<CameraBrowser.Photo>,
) {
    val info = PtpObjectInfo(0, photo.sizeBytes, photo.filename, photo.captureDate)
    // Raised before waiting on ptpLock and lowered in finally, so it also drops when the save
    // throws.
    pipePriority.wantCount.incrementAndGet()
    val saved = try { runCatching { ptpLock.withLock {
        reader.openObjectStream(photo.sourceHandle, info.compressedSize, false).use { data ->
            MediaSaver.saveImageStream(context, photo.filename, mimeOf(photo.filename), data, info.compressedSize)
        }
    } } } finally { pipePriority.wantCount.decrementAndGet() }
    saved.exceptionOrNull()?.let { PtpLog.err("object save failed h=0x${photo.sourceHandle.toString(16)}: ${it.message}") }
    // A failed or false save still advances done, so progress always reaches targets.size.
    if (saved.getOrDefault(false)) ok.element++
    done.element++; _progress.value = done.element to targets.size
}
