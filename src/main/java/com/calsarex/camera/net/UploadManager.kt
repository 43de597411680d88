package com.calsarex.camera.net

import android.util.Log
import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.capture.ShootSession
import com.calsarex.camera.capture.ShootSessionPersistence
import com.calsarex.camera.capture.UploadStage
import com.calsarex.camera.ftp.FtpProtocol
import com.calsarex.camera.ptp.AutoConnectPolicy
import com.calsarex.camera.util.RawFormats
import com.calsarex.camera.util.Thumbnails
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The durable upload queue. Each photo arrives as a stream, is spilled to the phone and recorded
 * in the [UploadLedger] before the source is told it is safe; then it is delivered to its event
 * (presigned URL, PUT of the spilled bytes, confirm) and only a confirmed upload leaves the phone.
 * What may succeed later is retried with backoff; what needs the photographer (a refusal, an
 * inactive event, a lost sign-in) is set aside in its own ledger state.
 */
class UploadManager(
    private val api: UploadApi,
    private val scope: CoroutineScope,
    internal val spill: SpillStore,
    private val ledger: UploadLedger,
    private val network: Connectivity,
    private val shootSessions: ShootSessionPersistence,
    private val scheduleDrain: () -> Unit,
    private val onUsbTetherProven: () -> Unit,
) {
    /** What became of a streamed photo; only ACCEPTED means it is durably queued. */
    enum class StreamedResult { ACCEPTED, OVERSIZED, PERSIST_FAILED, INCOMPLETE, INVALID_IMAGE, ABORTED }

    /** How a background drain ended; only RETRY asks WorkManager to run it again. */
    enum class BackgroundDrainResult { COMPLETE, AUTH_REQUIRED, RETRY }

    internal val feedMutex = Mutex()
    internal val _feed = MutableStateFlow<List<CapturedPhoto>>(emptyList())
    /** Photos taken in during this run, newest first, with their upload stage. */
    val feed: StateFlow<List<CapturedPhoto>> = _feed.asStateFlow()

    private val _stats = MutableStateFlow(UploadStats())
    /** Counts for the target event. */
    val stats: StateFlow<UploadStats> = _stats.asStateFlow()

    val needsManual: StateFlow<List<PendingRecord>> = ledger.needsManual
    val eventInactive: StateFlow<List<PendingRecord>> = ledger.eventInactive

    private val _authRequired = MutableStateFlow(false)
    /** True while uploads wait for the photographer to sign in again. */
    val authRequired: StateFlow<Boolean> = _authRequired.asStateFlow()

    private val _activity = MutableStateFlow<List<LogEntry>>(emptyList())
    /** The queue's history, newest first. */
    val activity: StateFlow<List<LogEntry>> = _activity.asStateFlow()

    @Volatile private var target: String? = null

    /**
     * The event new photos are queued for. Clearing it also forgets the shoot session, so a
     * restart doesn't bring back an event the photographer left.
     */
    var targetEventId: String?
        get() = target
        set(value) {
            target = value
            if (value == null) persistSession { shootSessions.setEvent(null) }
            scope.launch { publish() }
        }

    /** Landed and processing counts per event, as the server last reported them. */
    private val serverCounts = ConcurrentHashMap<String, Pair<Int, Int>>()
    /** The running upload of each record, so one record never uploads twice at once. */
    private val uploads = ConcurrentHashMap<String, Job>()
    private val budget = ByteBudget(MAX_IN_FLIGHT_BYTES)
    /** Pair keys of photos taken in, so the RAW twin of an accepted shot is skipped. */
    private val acceptedPairs: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Shoot-session writes run one after another, in the order they were asked for. */
    private val sessionWrites = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    /** Uploads wait until recovery has loaded the ledger. */
    @Volatile private var recovered = false
    /** Set by sign-out or purge; the next [retryPending] (after sign-in) lifts it. */
    @Volatile private var detached = false
    /** While the background worker drains, scheduling another drain would cancel it. */
    @Volatile private var draining = false

    init {
        scope.launch {
            for (write in sessionWrites) {
                try {
                    write()
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Log.w(TAG, "shoot session write failed", t)
                }
            }
        }
    }

    fun start() {
        network.onReconnect = { kick() }
    }

    fun restoreShootSession(session: ShootSession?) {
        target = session?.eventId
    }

    /** Puts uploads cut off by the last exit back in line, shows them and starts sending. */
    suspend fun recover() {
        ledger.resetStuckUploading()
        val waiting = ledger.pending().mapNotNull { it.toPhoto() }
        feedMutex.withLock { _feed.value = waiting }
        _authRequired.value = ledger.authRequired().isNotEmpty()
        recovered = true
        publish()
        kick()
    }

    /** Deletes spills the ledger never recorded (a crash between spill and ledger write). */
    suspend fun reconcileSpill() {
        // Listed before the ledger is read, so a photo recorded in between is kept.
        val spilled = spill.ids()
        val known = ledger.allIds()
        spilled.filterNot { it in known }.forEach(spill::delete)
        publish()
    }

    fun setTargetEvent(id: String, name: String) {
        target = id
        persistSession { shootSessions.setEvent(id, name) }
        scope.launch { publish() }
    }

    fun persistFtpEnabled(enabled: Boolean) {
        persistSession { shootSessions.setFtpEnabled(enabled) }
    }

    fun isOnline(): Boolean = network.online.value

    /**
     * Takes in one photo: spills [stream] (at most 200 MiB, [sourceBytes] as the size hint),
     * checks it arrived whole ([expectedBytes] when above 0, JPEG markers when
     * [alreadyJpegBounded]), records it for the target event and starts its upload. A RAW file
     * whose JPEG twin was accepted in the same [ingestScope] is read and skipped. Read failures
     * are thrown unless [isAborted] says the source gave up.
     */
    suspend fun submitStreamed(
        filename: String,
        mime: String,
        source: CapturedPhoto.Source,
        stream: InputStream,
        sourceBytes: Long,
        expectedBytes: Long,
        alreadyJpegBounded: Boolean,
        ingestScope: String = "default",
        isAborted: () -> Boolean = { false },
        preview: ByteArray? = null,
    ): StreamedResult {
        // Without an event there is nowhere to deliver to; the source keeps its original.
        val eventId = target ?: return StreamedResult.PERSIST_FAILED
        val pair = FtpProtocol.pairKey(eventId, filename, ingestScope)
        if (RawFormats.isRaw(filename) && pair in acceptedPairs) {
            withContext(Dispatchers.IO) {
                val sink = ByteArray(64 * 1024)
                while (stream.read(sink) >= 0) Unit
            }
            ledger.recordSkipped(eventId)
            log(LogKind.SKIPPED, filename, "RAW twin of an accepted JPEG")
            publish()
            return StreamedResult.ACCEPTED
        }
        val id = UUID.randomUUID().toString()
        val observed = FtpProtocol.ObservedInputStream(stream)
        val spilled = try {
            spillStream(id, observed, sourceBytes.coerceAtLeast(0L))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            if (isAborted()) return StreamedResult.ABORTED
            throw t
        } ?: return StreamedResult.OVERSIZED
        val refused = if (isAborted()) {
            StreamedResult.ABORTED
        } else {
            when (observed.integrity(expectedBytes, alreadyJpegBounded)) {
                FtpProtocol.Integrity.VALID -> null
                FtpProtocol.Integrity.SIZE_MISMATCH -> StreamedResult.INCOMPLETE
                FtpProtocol.Integrity.INVALID_JPEG -> StreamedResult.INVALID_IMAGE
            }
        }
        if (refused != null) {
            spill.delete(id)
            return refused
        }
        val record = PendingRecord(
            id = id,
            eventId = eventId,
            filename = filename,
            contentType = mime,
            sizeBytes = spilled.sizeBytes,
            source = source.name,
            state = UploadLedger.PENDING,
            createdAt = System.currentTimeMillis(),
            contentHash = spilled.sha256Hex,
        )
        if (!ledger.add(record)) {
            spill.delete(id)
            return StreamedResult.PERSIST_FAILED
        }
        acceptedPairs.add(pair)
        val thumb = preview?.let { Thumbnails.fromBytes(it) }
        feedMutex.withLock { _feed.value = listOf(record.toPhoto()!!.copy(thumb = thumb)) + _feed.value }
        log(LogKind.RECEIVED, filename)
        // A photo that came over the cable proves the USB link for later auto-connects.
        if (AutoConnectPolicy.provesUsbTether(source)) onUsbTetherProven()
        publish()
        if (!isOnline()) requestDrain() else if (recovered && !detached) launchUpload(record)
        return StreamedResult.ACCEPTED
    }

    /** Records a photo the source couldn't hand over, so the photographer re-sends it. */
    suspend fun recordSourceNeedsManual(name: String, source: CapturedPhoto.Source, message: String): Boolean {
        val record = PendingRecord(
            id = UUID.randomUUID().toString(),
            eventId = target.orEmpty(),
            filename = name,
            contentType = "",
            sizeBytes = 0,
            source = source.name,
            state = UploadLedger.NEEDS_MANUAL,
            createdAt = System.currentTimeMillis(),
            reason = message,
            reasonCode = "source_failed",
        )
        if (!ledger.add(record)) return false
        log(LogKind.NEEDS_MANUAL, name, message)
        publish()
        return true
    }

    /**
     * Sends again what waited for sign-in or for the event's activation, and lifts a sign-out's
     * hold on the queue.
     */
    fun retryPending() {
        detached = false
        scope.launch {
            val again = ledger.authRequired() + ledger.needsManual.value.filter { it.reasonCode == "not_activated" }
            if (again.isNotEmpty() && ledger.setStateBatch(again.mapTo(HashSet()) { it.id }, UploadLedger.PENDING)) {
                again.forEach {
                    update(it.id) { photo -> photo.copy(stage = UploadStage.QUEUED, error = null) }
                    log(LogKind.REQUEUED, it.filename)
                }
            }
            _authRequired.value = false
            publish()
            launchPending()
        }
    }

    /** Sends again the gallery's not-landed items of an inactive event. */
    suspend fun retryGalleryItems(eventId: String) {
        val ids = ledger.inactiveForEvent(eventId).mapTo(HashSet()) { it.id }
        if (ids.isNotEmpty() && ledger.retryInactiveEvent(eventId, ids)) log(LogKind.REQUEUED, detail = "${ids.size}")
        publish()
        launchPending()
    }

    /**
     * Forgets, with their spills, the inactive photos of events whose retention has passed:
     * such an event takes no photos any more.
     */
    suspend fun reconcileEventRetentions(retentions: Map<String, Long>) {
        val now = System.currentTimeMillis()
        val expired = retentions.filterValues { it <= now }.keys
        if (expired.isEmpty()) return
        expired.flatMap { ledger.inactiveForEvent(it) }
            .forEach { if (ledger.removeIfInactive(it.id)) spill.delete(it.id) }
        publish()
    }

    suspend fun statsForEvent(eventId: String): UploadStats {
        val summary = ledger.summary(eventId)
        val (landed, processing) = serverCounts[eventId] ?: (0 to 0)
        val capacity = spill.capacityBytes()
        // Every photo is spilled before it is queued, so all waiting photos count as buffered. A
        // photo stays UPLOADING through its retries and backoff, so it counts as queued as well as
        // in flight: stillToSend then counts each photo not yet landed once.
        return UploadStats(
            received = summary.received,
            queued = summary.uploading,
            uploaded = summary.uploaded,
            failed = summary.failed,
            inFlight = summary.uploading,
            skipped = summary.skipped,
            needsManual = summary.needsAction,
            buffered = summary.queued + summary.uploading,
            serverLanded = landed,
            serverProcessing = processing,
            bufferUsagePct = if (capacity > 0) (spill.totalBytes() * 100 / capacity).toInt() else 0,
        )
    }

    suspend fun reconcileServerCounts(eventId: String, landed: Int, processing: Int) {
        serverCounts[eventId] = landed to processing
        if (eventId == target) publish()
    }

    suspend fun outstandingForEvent(eventId: String): List<PendingRecord> = ledger.outstandingForEvent(eventId)

    suspend fun phoneOriginHashes(eventId: String): Set<String> = ledger.phoneOriginHashes(eventId)

    fun dismissNeedsManual() {
        scope.launch {
            val ids = ledger.needsManual.value.map { it.id }
            if (ledger.clearNeedsManual()) ids.forEach(spill::delete)
            publish()
        }
    }

    fun acknowledgeInactiveEvent() {
        scope.launch {
            ledger.acknowledgeInactiveEvent()
            publish()
        }
    }

    /** Stops sending for a sign-out; the queue stays on the phone for the next sign-in. */
    suspend fun detachForSignOut() {
        stopUploads()
        ledger.resetStuckUploading()
        feedMutex.withLock { _feed.value = emptyList() }
        targetEventId = null
    }

    /** Deletes the whole local queue and its spills. */
    suspend fun purge() {
        stopUploads()
        ledger.clear()
        spill.ids().forEach(spill::delete)
        feedMutex.withLock { _feed.value = emptyList() }
        _activity.value = emptyList()
        acceptedPairs.clear()
        serverCounts.clear()
        _authRequired.value = false
        targetEventId = null
    }

    /** Sends what waits, for the background worker, and tells it whether to come back. */
    suspend fun drainInBackground(): BackgroundDrainResult {
        if (detached) return BackgroundDrainResult.AUTH_REQUIRED
        draining = true
        try {
            launchPending().joinAll()
        } finally {
            draining = false
        }
        return when {
            ledger.authRequired().isNotEmpty() -> BackgroundDrainResult.AUTH_REQUIRED
            ledger.pending().isNotEmpty() -> BackgroundDrainResult.RETRY
            else -> BackgroundDrainResult.COMPLETE
        }
    }

    fun backgroundDrainFinished(result: BackgroundDrainResult) {
        if (result == BackgroundDrainResult.AUTH_REQUIRED) _authRequired.value = true
        scope.launch { publish() }
    }

    /** Starts the upload of [id] again if it still waits. */
    internal fun requeue(id: String) {
        scope.launch {
            val record = ledger.find(id)?.takeIf { it.state == UploadLedger.PENDING } ?: return@launch
            if (!recovered || detached || !isOnline()) return@launch
            log(LogKind.REQUEUED, record.filename)
            launchUpload(record)
        }
    }

    private fun kick() {
        scope.launch { launchPending() }
    }

    /** Starts an upload for each waiting record not already on its way; returns those running. */
    private suspend fun launchPending(): List<Job> {
        if (recovered && !detached && isOnline()) {
            ledger.pending().filter { it.state == UploadLedger.PENDING }.forEach(::launchUpload)
        }
        return uploads.values.toList()
    }

    private fun launchUpload(record: PendingRecord) {
        val job = scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) { deliver(record) }
        if (uploads.putIfAbsent(record.id, job) != null) {
            job.cancel()
            return
        }
        job.invokeOnCompletion { uploads.remove(record.id, job) }
        job.start()
    }

    private suspend fun stopUploads() {
        detached = true
        uploads.values.toList().forEach { it.cancelAndJoin() }
    }

    /**
     * Delivers one record, retrying failures that may pass: a few times here with backoff
     * (raised to the server's Retry-After), then again after a pause, and through the
     * background drain when the phone is offline.
     */
    private suspend fun deliver(record: PendingRecord) {
        budget.acquire(record.sizeBytes)
        try {
            var attempt = 0
            var refreshed = false
            while (true) {
                if (!isOnline() || detached) {
                    ledger.setState(record.id, UploadLedger.PENDING)
                    update(record.id) { it.copy(stage = UploadStage.QUEUED) }
                    return
                }
                if (!ledger.setState(record.id, UploadLedger.UPLOADING)) return
                val present = openInput(record.id)?.also { it.close() } != null
                if (!present) {
                    settle(record, UploadLedger.NEEDS_MANUAL, "Photo's copy on this phone is gone — re-send from camera", "spill_missing")
                    return
                }
                update(record.id) { it.copy(stage = UploadStage.UPLOADING, error = null) }
                log(LogKind.UPLOADING, record.filename)
                val failure = try {
                    uploadOnce(record)
                    return
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    t
                }
                val http = failure as? UploadHttpException
                when {
                    http?.code == 401 && !refreshed && api.refreshAuth() -> refreshed = true
                    http?.code == 401 || isSignedOut(failure) -> {
                        settle(record, UploadLedger.AUTH_REQUIRED, "Sign in again to upload — photo is safe on this phone", "auth_required", LogKind.FAILED)
                        _authRequired.value = true
                        return
                    }
                    UploadFailures.isEventInactive(failure) -> {
                        settle(record, UploadLedger.EVENT_INACTIVE, ConfirmParser.terminalMessage("event_unavailable"), http?.errorCode, LogKind.FAILED)
                        return
                    }
                    // Redrives ran out inside uploadOnce.
                    UploadFailures.isConfirmRedrive(failure) -> {
                        settle(record, UploadLedger.NEEDS_MANUAL, ConfirmParser.redriveExhaustedMessage(), http?.errorCode)
                        return
                    }
                    UploadFailures.isPermanent(failure) -> {
                        settle(record, UploadLedger.NEEDS_MANUAL, UploadFailures.permanentReason(failure), http?.errorCode)
                        return
                    }
                    else -> {
                        attempt++
                        Log.w(TAG, "upload attempt $attempt failed", failure)
                        log(LogKind.RETRY, record.filename, failure.message)
                        if (attempt >= MAX_ATTEMPTS || !isOnline()) {
                            ledger.setState(record.id, UploadLedger.PENDING)
                            update(record.id) { it.copy(stage = UploadStage.QUEUED) }
                            if (isOnline()) scope.launch { requeueAfterDelay(record.id) }
                            requestDrain()
                            return
                        }
                        delay(PollingPolicy.uploadRetryDelay(attempt, http?.retryAfterMs))
                    }
                }
            }
        } finally {
            // A cancelled upload (sign-out, purge) still hands its bytes back.
            withContext(NonCancellable) {
                budget.release(record.sizeBytes)
                publish()
            }
        }
    }

    /**
     * One delivery: presign, PUT of the spilled bytes, confirm. A confirm asking for a redrive
     * (the object is missing, expired or unreserved) sends the bytes again, up to
     * [ConfirmParser.REDRIVE_MAX] times.
     */
    private suspend fun uploadOnce(record: PendingRecord) {
        var redrives = 0
        while (true) {
            val url = api.getUploadUrl(record.eventId, record.filename, record.contentType, record.sizeBytes, record.contentHash)
            if (url.isDuplicate) {
                finish(record, UploadLedger.SKIPPED)
                return
            }
            if (url.refused) throw UploadHttpException(422, "get-upload-url refused", url.reason)
            val signedUrl = url.signedUrl
            val storagePath = url.storagePath
            val photoId = url.photoId
            if (signedUrl == null || storagePath == null || photoId == null) {
                throw IOException("get-upload-url reply incomplete")
            }
            val input = openInput(record.id) ?: throw IOException("spill missing")
            withContext(Dispatchers.IO) {
                api.putStreamToSignedUrl(signedUrl, input, record.sizeBytes, record.contentType)
            }
            val confirmed = try {
                api.confirmUpload(
                    ConfirmUploadRequest(
                        eventId = record.eventId,
                        storagePath = storagePath,
                        photoId = photoId,
                        originalFilename = record.filename,
                        fileSizeBytes = record.sizeBytes,
                        uploadSource = url.uploadSource,
                        contentHash = record.contentHash,
                    ),
                )
            } catch (t: Throwable) {
                if (UploadFailures.isConfirmRedrive(t) && redrives < ConfirmParser.REDRIVE_MAX) {
                    redrives++
                    log(LogKind.RETRY, record.filename, t.message)
                    continue
                }
                throw t
            }
            // An unverified 200 is never counted as landed; it is retried like a server hiccup.
            if (!confirmed.accepted) throw UploadHttpException(200, "confirm-upload unverified", "confirm_unparseable")
            finish(record, UploadLedger.UPLOADED)
            return
        }
    }

    /** Counts a delivered record in its event's tally and frees its spill. */
    private suspend fun finish(record: PendingRecord, state: String) {
        // If the ledger can't be written the record and its spill stay; the next run sends it
        // again and the server's duplicate check settles it.
        if (!ledger.complete(record.id, state)) {
            Log.w(TAG, "ledger complete failed")
            return
        }
        spill.delete(record.id)
        update(record.id) { it.copy(stage = UploadStage.UPLOADED, progress = 1f, error = null) }
        log(if (state == UploadLedger.UPLOADED) LogKind.UPLOADED else LogKind.SKIPPED, record.filename)
    }

    private suspend fun settle(
        record: PendingRecord,
        state: String,
        reason: String,
        reasonCode: String?,
        kind: LogKind = LogKind.NEEDS_MANUAL,
    ) {
        ledger.setState(record.id, state, reason, reasonCode)
        update(record.id) { it.copy(stage = UploadStage.FAILED, error = reason) }
        log(kind, record.filename, reason)
    }

    /** ApiClient's bearer() throws this when no session can be had. */
    private fun isSignedOut(t: Throwable): Boolean =
        t is IOException && t !is UploadHttpException && t.message == "Not signed in"

    private suspend fun publish() {
        _stats.value = target?.let { statsForEvent(it) } ?: UploadStats()
    }

    private fun requestDrain() {
        if (draining) return
        runCatching(scheduleDrain).onFailure { Log.w(TAG, "background drain could not be scheduled", it) }
    }

    private fun persistSession(write: suspend () -> Unit) {
        sessionWrites.trySend(write)
    }

    private fun log(kind: LogKind, filename: String? = null, detail: String? = null) {
        _activity.update {
            // The log is keyed by time, kind and name, so an entry logged in the same millisecond
            // as the one before it is stamped a millisecond later.
            val ts = maxOf(System.currentTimeMillis(), (it.firstOrNull()?.tsMillis ?: 0L) + 1)
            appendActivity(it, LogEntry(ts, kind, filename, detail))
        }
    }

    private fun PendingRecord.toPhoto(): CapturedPhoto? {
        val from = CapturedPhoto.Source.entries.firstOrNull { it.name == source } ?: return null
        return CapturedPhoto(id, filename, contentType, sizeBytes, from, receivedAt = createdAt)
    }

    private companion object {
        const val TAG = "UploadManager"
        const val MAX_ATTEMPTS = 5
        /** Bytes uploading at once: several JPEGs side by side, a large RAW alone. */
        const val MAX_IN_FLIGHT_BYTES = 64L * 1024 * 1024
    }
}
