/*
 * Reads object info for each card handle, skips folders, reports progress in batches and returns
 * entries newest capture date first, then by filename descending. Cancellation is checked before
 * every read and every import item.
 */
package com.calsarex.camera.ptp

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

suspend fun enumerateCardCatalog(
    handles: LongArray,
    batchSize: Int,
    getObjectInfo: suspend (Long) -> PtpObjectInfo?,
    onBatch: (List<CardCatalogEntry>, readCount: Int, totalCount: Int) -> Unit,
): List<CardCatalogEntry> {
    val entries = ArrayList<CardCatalogEntry>(handles.size)
    handles.forEachIndexed { index, handle ->
        coroutineContext.ensureActive()
        // 0x3001 is the PTP association (folder) format; folders are skipped
        getObjectInfo(handle)
            ?.takeUnless { it.format == 0x3001 }
            ?.let { entries.add(CardCatalogEntry(handle, it)) }
        val readCount = index + 1
        // With batchSize 50 and 120 handles, callbacks fire at 50, 100 and 120, each with a copy
        // of all entries so far; a batchSize of zero throws.
        if (readCount % batchSize == 0 || readCount == handles.size) {
            onBatch(entries.toList(), readCount, handles.size)
        }
    }
    // An empty handle list still gets one zero-count callback.
    if (handles.isEmpty()) onBatch(emptyList(), 0, 0)
    return sortCardCatalog(entries)
}

suspend fun <T> processCancellableImports(items: List<T>, process: suspend (T) -> Unit) {
    for (item in items) {
        coroutineContext.ensureActive()
        process(item)
    }
}

fun <T> retainCatalogOnReadError(previous: List<T>, cause: Throwable): CardReadFailure<T> =
    CardReadFailure(previous, cause)

fun selectAllCardHandles(entries: List<CardCatalogEntry>): Set<Long> =
    entries.mapTo(LinkedHashSet(entries.size)) { it.handle }

fun sortCardCatalog(entries: List<CardCatalogEntry>): List<CardCatalogEntry> =
    entries.sortedWith(
        compareByDescending<CardCatalogEntry> { it.info.captureDate ?: "" }
            .thenByDescending { it.info.filename },
    )
