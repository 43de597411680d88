package com.calsarex.camera.ptp

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import com.calsarex.camera.R
import com.calsarex.camera.capture.CaptureRecoveryPersistence
import com.calsarex.camera.capture.CaptureRecoverySnapshot
import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.net.UploadManager
import com.calsarex.camera.util.LangStore
import com.calsarex.camera.util.MediaSaver
import com.calsarex.camera.util.RawFormats
import com.calsarex.camera.util.RawPreview
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A browsable view of a PTP camera: connects over either USB or Wi-Fi, lists the photos on its
 * memory card (handles + names + sizes), fetches thumbnails for a grid, uploads or saves the photos
 * the photographer ticks, and watches for new shots. The caller supplies a connector that opens the
 * transport (USB or Wi-Fi); everything from session-open onward is shared.
 */
class CameraBrowser(
    private val context: Context,
    private val uploads: UploadManager,
    private val scope: CoroutineScope,
    private val recovery: CaptureRecoveryPersistence? = null,
) {

    /**
     * Card rows keep sourceHandle equal to handle. Auto rows carry a negative handle and the
     * camera handle in sourceHandle.
     */
    data class Photo(
        val handle: Long,
        val filename: String,
        val sizeBytes: Long,
        val isRaw: Boolean,
        /** Capture date from the camera; null if unknown. */
        val captureDate: String? = null,
        val thumb: ImageBitmap? = null,
        /** Just-shot photo added by the live watcher. */
        val auto: Boolean = false,
        val sourceHandle: Long = handle,
    )

    enum class Status { IDLE, CONNECTING, LOADING, READY, WORKING, ERROR, DISCONNECTED }

    private val _status = MutableStateFlow(Status.IDLE)
    val status: StateFlow<Status> = _status.asStateFlow()
    private val _label = MutableStateFlow<String?>(null) // camera label
    val label: StateFlow<String?> = _label.asStateFlow()
    /** Camera name from the detected capability; null while the brand is unknown. */
    private val _cameraName = MutableStateFlow<String?>(null)
    val cameraName: StateFlow<String?> = _cameraName.asStateFlow()
    /** Camera battery level, read right after the session opens; null when it couldn't be read. */
    private val _cameraBatteryPercent = MutableStateFlow<Int?>(null)
    val cameraBatteryPercent: StateFlow<Int?> = _cameraBatteryPercent.asStateFlow()
    /** Thermal-throttling flag, set via [setThermalThrottled]. */
    private val _thermalThrottled = MutableStateFlow(false)
    val thermalThrottled: StateFlow<Boolean> = _thermalThrottled.asStateFlow()
    private val _photos = MutableStateFlow<List<Photo>>(emptyList())
    val photos: StateFlow<List<Photo>> = _photos.asStateFlow()
    /** (done, total) of the running catalog read or import; (0, 0) when idle. */
    private val _progress = MutableStateFlow(0 to 0)
    val progress: StateFlow<Pair<Int, Int>> = _progress.asStateFlow()
    private val _message = MutableStateFlow<String?>(null) // per-action status ("Saved 3 photos")
    val message: StateFlow<String?> = _message.asStateFlow()
    /** Hint code from a failed connect; null otherwise. */
    private val _messageCode = MutableStateFlow<ConnectHint?>(null)
    val messageCode: StateFlow<ConnectHint?> = _messageCode.asStateFlow()
    /** Number of camera additions waiting for explicit reconnect confirmation. */
    private val _pendingReconnectCount = MutableStateFlow(0)
    val pendingReconnectCount: StateFlow<Int> = _pendingReconnectCount.asStateFlow()

    // PTP transaction lock: live events/streams and user imports must not interleave.
    private val ptpLock = Mutex()
    private val pipePriority = PipePriority()
    private var reader: PtpReader? = null

    private var job: Job? = null
    private var workJob: Job? = null
    private var liveJob: Job? = null
    private var lastLabel: String? = null
    private var lastConnector: (suspend () -> PtpReader?)? = null
    private var reconnectAttempt = false
    /** Set per connect(): true for Wi-Fi, false for USB. */
    private var networkHint = false

    @Volatile private var lastIdentity: CameraIdentity? = null

    /** Seen handles captured at transport loss; restored when the same camera reconnects. */
    @Volatile private var reconnectSeenSnapshot = LongArray(0)
    private var pendingReconnectHandles = LongArray(0)
    private val liveSeen = SeenHandles()
    private val sessionShotMemory = SessionShotMemory()
    private val confirmedRecoveryHandles: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /**
     * The third constructor argument true makes this access-ordered, so removeEldestEntry drops
     * the least recently used bitmap once size exceeds the cap. Iterating the keys still needs an
     * explicit synchronized block.
     */
    private val thumbnailCache: MutableMap<Long, ImageBitmap> = Collections.synchronizedMap(
        object : LinkedHashMap<Long, ImageBitmap>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ImageBitmap>): Boolean =
                size > CameraRecoveryContract.MAX_CACHED_CARD_THUMBNAILS
        }
    )
    private val recoveryPersistBatcher = RecoveryPersistBatcher()
    private val autoUiHandle = AtomicLong(-1L)
    private val thumbnailRequests = ConcurrentHashMap.newKeySet<Long>()

    val usesNetworkTransport: Boolean
        get() = networkHint && isActive

    /**
     * Everything but IDLE and ERROR counts as active, including DISCONNECTED, which a reconnect
     * can resume.
     */
    val isActive: Boolean
        get() {
            val value = _status.value
            return value == Status.CONNECTING || value == Status.LOADING || value == Status.READY ||
                value == Status.WORKING || value == Status.DISCONNECTED
        }

    /** Persist the confirmed handles in the background when the batcher has pending changes. */
    private fun flushConfirmedRecovery() {
        // Nothing is saved when the batcher has nothing pending. The handles are copied before
        // launching, so a later clear in connect() does not change what is saved.
        if(!recoveryPersistBatcher.onFlush(System.currentTimeMillis())) return
        val id=lastIdentity ?: return
        val confirmed=confirmedRecoveryHandles.toList()
        val snapshot=CaptureRecoverySnapshot(id,confirmed)
        scope.launch(Dispatchers.IO){ saveRecoverySnapshot(snapshot) }
    }

    /** @param auto true when the row is a separate live copy; the handle is then not marked seen. */
    private suspend fun ingestNew(reader: PtpReader, handle: Long, auto: Boolean = false) {
        // Auto copies skip the seen check, so the same handle can be streamed again as a separate
        // row.
        if(!auto && liveSeen.contains(handle)) return
        // Register as a wanter so thumbnail requests yield the transport while this shot is read.
        val source = if (networkHint) {
            CapturedPhoto.Source.WIFI
        } else {
            CapturedPhoto.Source.USB
        }
        // Incremented before waiting for the lock and decremented in finally, so a failed or
        // cancelled read never leaves thumbnail requests yielding forever.
        pipePriority.wantCount.incrementAndGet()
        val info = try {
            ptpLock.withLock { runCatching { reader.getObjectInfo(handle) }.getOrNull() }
        } finally { pipePriority.wantCount.decrementAndGet() } ?: run {
            recordLiveSourceFailure(
                handle = handle,
                name = "PTP object 0x${handle.toString(16)}",
                source = source,
                message = "Camera did not provide photo metadata",
            )
            return
        }
        if (info.format == 0x3001) return // folder entries: not photos
        val base = RawFormats.baseName(info.filename)
        // When sessionShotMemory suppresses a RAW for this base name, the handle is marked seen
        // and confirmed without streaming, so it is not offered again.
        if (RawFormats.isRaw(info.filename) && sessionShotMemory.shouldSuppressRaw(base)) {
            liveSeen.markSeen(handle)
            markConfirmed(handle)
            return
        }
        // Stream the frame straight from the camera into the uploader.
        val sent = runCatching {
            streamCameraObject(reader, handle, info, countForUi = true, source = source)
        }.getOrElse { failure ->
            recordLiveSourceFailure(
                handle = handle,
                name = info.filename,
                source = source,
                message = "Couldn't safely accept shot: ${failure.message}",
            )
            return
        }
        // Any result other than ACCEPTED goes through failure counting and leaves the handle
        // unseen.
        if (sent.first != UploadManager.StreamedResult.ACCEPTED) {
            recordLiveSourceFailure(
                handle = handle,
                name = info.filename,
                source = source,
                message = "Shot was not durably accepted",
            )
            return
        }
        PtpLog.evt("new shot detected: ${info.filename} " +
                            "(${info.compressedSize}B) -> streamed to queue")
        // Seen and confirmed are set only after durable acceptance. A failure before this point
        // leaves the handle unseen, so the watcher offers it again.
        if(!auto) liveSeen.markSeen(handle)
        sessionShotMemory.recordAccepted(base, handle)
        markConfirmed(handle)
        // Thumbnail decode runs on the Default dispatcher.
        val bitmap = sent.second?.let { bytes ->
            withContext(Dispatchers.Default) {
                ingestThumbnail(bytes)
            }
        }
        // Auto copies carry a fresh negative handle.
        val uiHandle = if (auto) autoUiHandle.getAndDecrement() else handle
        // Compare-and-set loop: if another writer (publishCatalog or a thumbnail load) changes the
        // list between the read and the set, the merge is redone, so no update is lost. The live
        // row goes first, and the card row with the same source handle is dropped because the live
        // row replaces it.
        while (true) {
            val current = _photos.value
            val photo = Photo(
                handle = uiHandle, filename = info.filename, sizeBytes = info.compressedSize,
                isRaw = RawFormats.isRaw(info.filename), captureDate = info.captureDate, thumb = bitmap,
                auto = true, sourceHandle = handle,
            )
            val next = listOf(photo) +
                current.filterNot { !it.auto && it.sourceHandle == handle }
            if (_photos.compareAndSet(current, next)) break
        }
    }

    /** Record a handle as confirmed, persisting when the batcher asks for it. */
    private suspend fun markConfirmed(handle:Long) {
        // add returns false for a handle already present, so duplicates never trigger persistence.
        if(!confirmedRecoveryHandles.add(handle)) return
        if(recoveryPersistBatcher.onConfirmed(System.currentTimeMillis())) persistConfirmedRecovery()
    }

    private fun mimeOf(name: String): String = when (RawFormats.extensionOf(name)) {
        "jpg", "jpeg", "jpe", "jfif" -> "image/jpeg"
        "png" -> "image/png"
        "tif", "tiff" -> "image/tiff"
        "heic", "heif" -> "image/heic"
        else -> if (RawFormats.isRaw(name)) "image/x-dcraw" else "image/jpeg"
    }

    private suspend fun recordLiveSourceFailure(
        handle: Long,
        name: String,
        source: CapturedPhoto.Source,
        message: String,
    ) {
        val attempts = sessionShotMemory.nextFailureAttempt(handle)
        // Below 3, only log: the handle stays unseen so a later pass retries. After that, it is
        // handed to the upload manager for a manual re-send.
        if (attempts < 3) {
            PtpLog.err("$message for $name; retry $attempts/3")
            return
        }
        val recorded = uploads.recordSourceNeedsManual(
            name = name,
            source = source,
            message = "$message after 3 attempts — " +
                "re-send from camera",
        )
        // If recording fails, no ledger changes, so the shot is retried rather than dropped.
        if (!recorded) return
        liveSeen.markSeen(handle)
        sessionShotMemory.clearFailure(handle)
        markConfirmed(handle)
    }

    private suspend fun persistConfirmedRecovery() {
        val identity = lastIdentity ?: return
        recoveryPersistBatcher.onPersisted(System.currentTimeMillis())
        val snapshot=CaptureRecoverySnapshot(identity,confirmedRecoveryHandles.toList())
        saveRecoverySnapshot(snapshot)
    }

    private suspend fun saveRecoverySnapshot(snapshot:CaptureRecoverySnapshot) {
        // Persist failures are only logged by class name and never propagate into ingest or
        // connect.
        try { recovery?.saveCaptureRecovery(snapshot) }catch(e:Throwable){ PtpLog.err("camera recovery snapshot persist failed: ${e.javaClass.simpleName}") }
    }

    /** Stream one camera object into the upload queue under the PTP lock. Returns the upload result
     *  and the bytes usable as a thumbnail (the embedded RAW preview, else the camera thumbnail). */
    private suspend fun streamCameraObject(
        reader: PtpReader,
        handle: Long,
        info: PtpObjectInfo,
        countForUi: Boolean,
        source: CapturedPhoto.Source,
    ): Pair<UploadManager.StreamedResult, ByteArray?> {
        pipePriority.wantCount.incrementAndGet()
        try {
            return ptpLock.withLock {
                // A thumbnail read failure is tolerated; the upload proceeds without a preview. A
                // preview is extracted only for RAW files.
                val thumb = runCatching { reader.getThumb(handle) }.getOrNull()
                val preview = if (RawFormats.isRaw(info.filename) && thumb != null) {
                    RawPreview.usableJpegPreview(thumb)
                } else {
                    null
                }
                // The object is read and submitted inside the lock, and use closes the stream even
                // if submit throws.
                reader.openObjectStream(handle, info.compressedSize, countForUi).use { stream ->
                    val result = uploads.submitStreamed(
                        info.filename, mimeOf(info.filename), source, stream,
                        info.compressedSize, info.compressedSize, RawFormats.isJpeg(info.filename),
                        preview = preview,
                    )
                    result to (preview ?: thumb)
                }
            }
        } finally {
            pipePriority.wantCount.decrementAndGet()
        }
    }

    /** Start the live watcher for photos shot while the camera is connected, replacing any previous one. */
    private fun startLive(reader: PtpReader, capability: CameraCapability) {
        liveJob?.cancel()
        // Polls every 16 ms when events are trusted, 8 ms otherwise.
        val pollMs = if (capability.reliableEvents) 16 else 8
        liveJob = scope.launch(Dispatchers.IO) {
            watchLive(
                capability = capability,
                browser = this@CameraBrowser,
                // Every reader call runs under ptpLock, so live reads never interleave with an
                // import or a thumbnail transaction.
                readEvents = { timeoutMs -> ptpLock.withLock { reader.pollEvent(timeoutMs) } },
                readCanonEvents = { ptpLock.withLock { reader.getCanonEvents() } },
                readSonyObjectInMemory = { ptpLock.withLock { reader.sonyObjectInMemory() } },
                getObjectHandles = { ptpLock.withLock { reader.getObjectHandles() } },
                getObjectInfo = { handle ->
                    ptpLock.withLock {
                        // Logged, then rethrown so the watcher sees the failure.
                        runCatching { reader.getObjectInfo(handle) }.getOrElse { error ->
                            PtpLog.err("GetObjectInfo failed h=0x${handle.toString(16)}: ${error.message}")
                            throw error
                        }
                    }
                },
                downloadObject = { handle, auto -> ingestNew(reader, handle, auto) },
                isSeen = liveSeen::contains,
                markSeen = { handle -> liveSeen.markSeen(handle); markConfirmed(handle) },
                pollIntervalMs = pollMs,
            )
        }
    }

    /**
     * Open the camera [label] via [connector] (USB or Wi-Fi), then set up the live session: open the
     * PTP session, read device info and battery, baseline the card, start the live watcher and list
     * the card. Sets [networkHint] for this session.
     */
    fun connect(label: String, network: Boolean, connector: suspend () -> PtpReader?) {
        // Persist confirmations from the outgoing session before replacing it.
        flushConfirmedRecovery()
        job?.cancel(); workJob?.cancel(); liveJob?.cancel()
        // Close a replaced transport in the background, under the PTP lock.
        reader?.let { replaced -> reader = null; scope.launch(Dispatchers.IO) {
            ptpLock.withLock { runCatching { replaced.closeSession() }; runCatching { replaced.close() } }
        } }
        networkHint = network
        lastLabel = label; lastConnector = connector
        // A reconnect continues the same card session. A fresh connect/camera starts a new card
        // session with no inherited "seen" state.
        val isReconnect = reconnectAttempt
        // Consumed once: reconnect() sets it and this clears it, so a later plain connect starts a
        // fresh card session.
        reconnectAttempt = false
        if (!isReconnect) {
            liveSeen.resetForNewSession()
            sessionShotMemory.resetForNewSession()
            confirmedRecoveryHandles.clear()
            reconnectSeenSnapshot = LongArray(0)
            pendingReconnectHandles = LongArray(0)
            _pendingReconnectCount.value = 0
        }
        _label.value = label; _cameraName.value = null; _cameraBatteryPercent.value = null; _photos.update { emptyList() }; _message.value = null; _messageCode.value = null
        _progress.value = 0 to 0; _status.value = Status.CONNECTING
        PtpLog.browse("connect \"$label\" (${if (network) "Wi-Fi" else "USB"})")
        job = scope.launch(Dispatchers.IO) {
            val connected = runCatching { connector() }
            // If this job was cancelled while the connector ran, the newly opened reader is closed
            // and state is left to whoever cancelled it.
            if (!coroutineContext.isActive) { connected.getOrNull()?.let { runCatching { it.close() } }; return@launch }
            val newReader = connected.getOrNull()
            if (newReader == null) {
                val hint = connected.exceptionOrNull() as? ConnectHintException
                _message.value = hint?.hint
                _messageCode.value = hint?.hintCode
                _status.value = Status.ERROR
                return@launch
            }
            reader = newReader
            _cameraName.value = newReader.capability.displayName.takeIf { newReader.capability.brand != CameraBrand.UNKNOWN }
            try {
                _status.value = Status.LOADING
                ptpLock.withLock { newReader.openSession() }
                val devInfo = ptpLock.withLock { runCatching { newReader.getDeviceInfo() }.getOrNull() }
                val capability = newReader.capability.observing(devInfo)
                if (devInfo != null) PtpLog.cap("DeviceInfo: ${devInfo.manufacturer} ${devInfo.model} " +
                                        "fw=${devInfo.version} ObjectAdded=${devInfo.eventsSupported.contains(Ptp.EV_OBJECT_ADDED)}" +
                                        " → events ${if (capability.reliableEvents) "trusted" else "polled"}")
                // Refresh the name from the DeviceInfo-refined capability.
                _cameraName.value = capability.displayName.takeIf { capability.brand != CameraBrand.UNKNOWN }
                _cameraBatteryPercent.value = ptpLock.withLock { runCatching { newReader.cameraBatteryPercent() }.getOrNull() }
                // Preparation and the handle read share one lock hold, so no live transaction runs
                // between them.
                val objectHandles = ptpLock.withLock {
                    newReader.prepareForEnumeration(devInfo)
                    newReader.getObjectHandles()
                }
                val initialHandles = ptpLock.withLock { newReader.prepareRealtime(devInfo, objectHandles) }
                val identity = newReader.deviceIdentity?.observing(devInfo)
                reconcileReconnectIdentity(isReconnect, identity, initialHandles)
                // The watcher starts before the catalog read, so shots taken during enumeration
                // are still picked up.
                startLive(newReader, capability)
                enumerate(newReader, loadThumbs = false, initialHandles)
                _status.value = Status.READY
                PtpLog.browse("ready — ${_photos.value.size} existing photos; live watcher starting")
            } catch (e: Throwable) {
                // reader is cleared only if it is still this one, and ERROR is set only if not
                // cancelled, so a newer connect's state is not overwritten.
                ptpLock.withLock {
                    runCatching { newReader.closeSession() }
                    runCatching { newReader.close() }
                }
                // Its live watcher would otherwise keep polling the closed reader.
                if (reader === newReader) { reader = null; liveJob?.cancel() }
                if (coroutineContext.isActive) {
                    PtpLog.err("session setup failed: ${e.message}")
                    _status.value = Status.ERROR
                }
            }
        }
    }

    /** Seed the seen/confirmed ledgers for a newly opened session: a reconnect compares camera
     *  identities, a fresh connect consults the durable recovery snapshot. */
    private suspend fun reconcileReconnectIdentity(
        isReconnect: Boolean,
        identity: CameraIdentity?,
        initialHandles: LongArray,
    ) {
        if (isReconnect) {
            // With no previous identity the relation counts as uncertain.
            val relation = lastIdentity?.compareToPrevious(identity) ?: CameraIdentity.Comparison.UNCERTAIN
            when (relation) {
                // SAME: the seen set taken at transport loss is restored, and the confirmed set is
                // made equal to it.
                CameraIdentity.Comparison.SAME -> {
                    liveSeen.restore(reconnectSeenSnapshot)
                    confirmedRecoveryHandles.clear()
                    confirmedRecoveryHandles.addAll(reconnectSeenSnapshot.toSet())
                    PtpLog.browse("same camera reconnected; carrying ${liveSeen.size} seen handles across gap")
                }
                // DIFFERENT: everything now on the card is baselined and confirmed, with no
                // prompt.
                CameraIdentity.Comparison.DIFFERENT -> {
                    liveSeen.resetForNewSession()
                    liveSeen.baseline(initialHandles)
                    confirmedRecoveryHandles.clear(); confirmedRecoveryHandles.addAll(initialHandles.toSet())
                    PtpLog.browse("different camera detected on reconnect; new baseline armed")
                }
                // UNCERTAIN: the whole card is baselined as seen so the watcher ignores it, but
                // only handles in the carried snapshot count as confirmed. The rest wait for the
                // user. Example: snapshot {1, 2} and card {1, 2, 3, 4} give pending [3, 4] and a
                // count of 2.
                CameraIdentity.Comparison.UNCERTAIN -> {
                    liveSeen.resetForNewSession()
                    liveSeen.baseline(initialHandles)
                    val carried = reconnectSeenSnapshot.toHashSet()
                    confirmedRecoveryHandles.clear(); confirmedRecoveryHandles.addAll(carried)
                    pendingReconnectHandles = initialHandles.filterNot(carried::contains).toLongArray()
                    _pendingReconnectCount.value = pendingReconnectHandles.size
                    // Handles not carried over wait for explicit confirmation.
                    PtpLog.err("camera identity uncertain on reconnect; ${pendingReconnectHandles.size} card additions require confirmation")
                }
            }
            // A null identity keeps the previous one.
            lastIdentity = identity ?: lastIdentity
            persistConfirmedRecovery()
        } else {
            val durable = try { recovery?.loadCaptureRecovery() }
            catch(failure:Throwable) {
                PtpLog.err("camera recovery snapshot read failed: ${failure.javaClass.simpleName}")
                null
            }
            val decision = CaptureRecoveryPolicy.decideFreshConnect(durable, identity, initialHandles)
            liveSeen.baseline(initialHandles)
            confirmedRecoveryHandles.addAll(decision.confirmedHandles)
            pendingReconnectHandles = decision.pendingConfirmation
            _pendingReconnectCount.value = pendingReconnectHandles.size
            // When the snapshot was restored but this camera reports no identity, the durable
            // identity is kept so later saves stay tied to it.
            lastIdentity = if (decision.restoredConfirmedSet && identity == null) durable?.identity else identity
            // Persisted only when the policy confirms everything; otherwise the durable snapshot
            // is left as it is.
            if (!decision.persistAllAsConfirmed) {
                if (decision.restoredConfirmedSet) PtpLog.browse(
                    "restored active shoot; ${pendingReconnectHandles.size} card additions require confirmation")
                else PtpLog.browse("camera identity uncertain on fresh connect; card baselined session-locally, durable snapshot left intact")
            }
            else persistConfirmedRecovery()
        }
    }

    /** Read metadata for each card handle in batches and publish the displayable photos, keeping
     *  existing thumbnails when [loadThumbs] is set. */
    private suspend fun enumerate(reader: PtpReader, loadThumbs: Boolean, handles: LongArray) {
        // With loadThumbs false the map is empty, so every row starts without a bitmap.
        val existingThumbnails = if(loadThumbs) _photos.value.associate { it.handle to it.thumb } else emptyMap()
        _progress.value = 0 to handles.size
        val entries=enumerateCardCatalog(
            handles=handles,
            batchSize=50,
            getObjectInfo={ handle ->
                try {
                    ptpLock.withLock { reader.getObjectInfo(handle) }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Throwable) {
                    PtpLog.err("GetObjectInfo failed h=0x${handle.toString(16)}: ${error.message}")
                    null
                }
            },
            onBatch={ loaded,read,total ->
                _progress.value=read to total
                publishCatalog(loaded.map { toPhoto(it, existingThumbnails[it.handle]) })
            },
        )
        val fresh= entries.map { toPhoto(it, existingThumbnails[it.handle]) }
        // Replace the previous card rows; live rows are kept.
        publishCatalog(fresh)
        _progress.value = 0 to 0
        PtpLog.browse("full-card enumerate complete: ${fresh.size}/${handles.size} displayable objects")
    }

    /** Merge one completed catalog generation with live rows captured after its input snapshot. */
    private fun publishCatalog(fresh:List<Photo>) {
        while(true){
            val current=_photos.value
            val retained=current.filter { it.auto }
            val liveSources=retained.mapTo(HashSet()){it.sourceHandle}
            // Newest captureDate first, rows with no date last, ties broken by the higher handle.
            // Dates compare as strings.
            val order=compareByDescending<Photo> { it.captureDate }.thenByDescending { it.handle }
            // Card rows whose handle already has a live row are dropped to avoid duplicates.
            val next=retained + fresh.sortedWith(order).filterNot { liveSources.contains(it.sourceHandle) }
            if(_photos.compareAndSet(current,next)) return
        }
    }

    private fun toPhoto(entry: CardCatalogEntry, thumb: ImageBitmap?) = Photo(
        handle = entry.handle,
        filename = entry.info.filename,
        sizeBytes = entry.info.compressedSize,
        isRaw = RawFormats.isRaw(entry.info.filename),
        captureDate = entry.info.captureDate,
        thumb = thumb,
    )

    /** Stop the running card import; submissions already accepted stay queued. */
    fun cancelWork() {
        workJob?.cancel()
        workJob = null
        _progress.value = 0 to 0
        // Status returns to READY only when a reader exists; after a transport loss it stays
        // DISCONNECTED.
        if (reader != null) _status.value = Status.READY
        PtpLog.browse("card import cancelled; already-durable submissions retained")
    }

    fun clearMessage() {
        _message.value = null
        _messageCode.value = null
    }

    /** Confirm the pending reconnect additions: visible rows are uploaded, the rest only confirmed. */
    fun confirmReconnectImports() {
        // Pending state is cleared before launching, so a second tap finds nothing.
        val handles=pendingReconnectHandles.toSet()
        pendingReconnectHandles=LongArray(0)
        _pendingReconnectCount.value=0
        if(handles.isEmpty()) return
        scope.launch(Dispatchers.IO){
            // Only card rows present in the list can be uploaded; the policy decides which handles
            // are just confirmed.
            val visible=_photos.value.filter{ it.handle in handles && !it.auto }.mapTo(LinkedHashSet()){it.handle}
            val confirm=ReconnectConfirmPolicy.partition(handles,visible)
            confirm.confirmWithoutUpload.forEach { markConfirmed(it) }
            if(confirm.toUpload.isNotEmpty()) uploadSelected(confirm.toUpload)
        }
    }

    /** Explicitly decline card additions, marking each confirmed so they are never revisited. */
    fun declineReconnectImports() {
        val handles=ReconnectConfirmPolicy.declineAll(pendingReconnectHandles.toSet())
        pendingReconnectHandles=LongArray(0)
        _pendingReconnectCount.value=0
        if(handles.isEmpty())return
        scope.launch(Dispatchers.IO){
            confirmDeclinedReconnects(handles)
            persistConfirmedRecovery()
        }
    }

    // Marks each declined reconnect shot as confirmed so it is not offered again; nothing is uploaded.
    private suspend fun confirmDeclinedReconnects(handles: Set<Long>) {
        // An empty set still logs a "declined 0" line.
        for (handle in handles) markConfirmed(handle)
        PtpLog.browse("declined ${handles.size} pending reconnect shot(s); confirmed without upload")
    }

    /** Save the selected card photos to the phone's gallery. */
    fun downloadSelected(handles: Set<Long>) {
        val r = reader ?: return
        // Auto rows are excluded; the camera is addressed by sourceHandle.
        val targets = _photos.value.filter { handles.contains(it.handle) && !it.auto }
        if (targets.isEmpty()) return
        // One import at a time: starting a new one cancels the previous one.
        workJob?.cancel()
        workJob = scope.launch(Dispatchers.IO) {
            _status.value = Status.WORKING
            _progress.value = 0 to targets.size
            val saved = Ref.IntRef()
            val done = Ref.IntRef()
            // Each photo is saved on its own guard, so one failing photo does not end the import.
            processCancellableImports(targets) { photo -> saveDownloadedPhoto(photo, r, saved, done, targets) }
            // When cancelled, progress and status are left to the canceller.
            if (!coroutineContext.isActive) return@launch
            _progress.value = 0 to 0
            _status.value = Status.READY
            _message.value = "Saved ${saved.element} photo${plural(saved.element)} to your phone (Pictures/CalsaRex)."
        }
    }

    private suspend fun saveDownloadedPhoto(
        photo: Photo, reader: PtpReader, ok: Ref.IntRef, done: Ref.IntRef, targets: List<Photo>,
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

    fun onUsbAttached() {
        val value = _status.value
        // Reconnects only a USB session that is DISCONNECTED or ERROR.
        if (!networkHint && (value == Status.DISCONNECTED || value == Status.ERROR)) reconnect()
    }

    fun onUsbDetached() {
        // Wi-Fi sessions ignore USB detach.
        if (!networkHint) {
            transportLost(
                if (LangStore.cached == "te")
                    "\u0c15\u0c46\u0c2e\u0c46\u0c30\u0c3e \u0c15\u0c4b\u0c38\u0c02 \u0c35\u0c47\u0c1a\u0c3f \u0c09\u0c28\u0c4d\u0c28\u0c3e\u0c02 \u2014 \u0c2c\u0c4d\u0c2f\u0c3e\u0c1f\u0c30\u0c40 \u0c2e\u0c3e\u0c30\u0c4d\u0c1a\u0c3f \u0c32\u0c47\u0c26\u0c3e \u0c15\u0c47\u0c2c\u0c41\u0c32\u0c4d \u0c2e\u0c33\u0c4d\u0c32\u0c40 \u0c2a\u0c46\u0c1f\u0c4d\u0c1f\u0c02\u0c21\u0c3f. \u0c07\u0c2a\u0c4d\u0c2a\u0c1f\u0c3f\u0c15\u0c47 \u0c38\u0c4d\u0c35\u0c40\u0c15\u0c30\u0c3f\u0c02\u0c1a\u0c3f\u0c28 \u0c2b\u0c4b\u0c1f\u0c4b\u0c32\u0c41 \u0c38\u0c41\u0c30\u0c15\u0c4d\u0c37\u0c3f\u0c24\u0c02."
                else
                    "Waiting for camera \u2014 finish the battery swap or reconnect the cable. Photos already accepted are safe."
            )
        }
    }

    /** Reopen the last camera with the last connector, continuing the same card session. */
    fun reconnect() {
        val connector = lastConnector ?: return
        PtpLog.browse("reconnect requested")
        reconnectAttempt = true
        // Falls back to "Camera" when no label was stored.
        connect(lastLabel ?: "Camera", networkHint, connector)
    }

    /** Re-scan the card's object list, keeping thumbnails already loaded. */
    fun refresh() {
        val r = reader ?: return
        // Runs only from READY, so it never races a connect or an import.
        if (_status.value != Status.READY) return
        job?.cancel()
        job = scope.launch(Dispatchers.IO) {
            _status.value = Status.LOADING
            try {
                val handles = ptpLock.withLock { r.getObjectHandles() }
                enumerate(r, loadThumbs = true, handles)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                PtpLog.err("refresh enumeration failed: ${error.message}")
                _photos.update { current -> retainCatalogOnReadError(current, error).retainedItems }
                _message.value = context.getString(R.string.camera_card_read_error)
                _status.value = Status.ERROR
                return@launch
            }
            if (!coroutineContext.isActive) return@launch
            _status.value = Status.READY
        }
    }

    /** Load and decode the thumbnail for one row once live-shot work no longer wants the transport;
     *  rows whose bitmaps were evicted from the cache lose them. */
    fun requestThumbnail(handle: Long) {
        val activeReader = reader ?: return
        // add returns false while a request for this handle is in flight. The handle is removed in
        // finally so a later request can retry.
        if (!thumbnailRequests.add(handle)) return
        scope.launch(Dispatchers.IO) {
            try {
                while (pipePriority.yieldIfWanted()) if (!coroutineContext.isActive) return@launch
                // The row is looked up after waiting because the list may have changed. The
                // thumbnail is fetched by sourceHandle.
                val currentPhoto = _photos.value.firstOrNull { it.handle == handle } ?: return@launch
                val raw = ptpLock.withLock { activeReader.getThumb(currentPhoto.sourceHandle) } ?: return@launch
                val bitmap = withContext(Dispatchers.Default) { requestThumbnailImage(raw) } ?: return@launch
                // The difference between the key sets before and after the put gives the handles
                // this insert evicted. Those rows drop their bitmaps, so the list holds no more
                // bitmaps than the cache.
                val retainedBefore = synchronized(thumbnailCache) { thumbnailCache.keys.toSet() }
                synchronized(thumbnailCache) { thumbnailCache[handle] = bitmap }
                val retainedAfter = synchronized(thumbnailCache) { thumbnailCache.keys.toSet() }
                val evictedHandles = retainedBefore - retainedAfter
                _photos.update { current ->
                    current.map { photo ->
                        when {
                            photo.handle == handle -> photo.copy(thumb = bitmap)
                            photo.handle in evictedHandles -> photo.copy(thumb = null)
                            else -> photo
                        }
                    }
                }
            } catch (error: Throwable) {
                PtpLog.err("thumbnail load failed h=0x${handle.toString(16)}: ${error.message}")
            } finally {
                thumbnailRequests.remove(handle)
            }
        }
    }

    fun setThermalThrottled(throttled: Boolean) {
        _thermalThrottled.value = throttled
    }

    fun showMessage(message: String) {
        _message.value = message
    }

    fun stop() {
        flushConfirmedRecovery()
        job?.cancel(); job = null; liveJob?.cancel(); liveJob = null; workJob?.cancel(); workJob = null
        // reader is nulled before the background close, so no new work picks it up.
        val r = reader; reader = null
        scope.launch(Dispatchers.IO) {
            ptpLock.withLock {
                r?.let { runCatching { it.closeSession() } }
                r?.let { runCatching { it.close() } }
            }
        }
        _status.value = Status.IDLE; _photos.update { emptyList() }; _label.value = null; _cameraName.value = null; _cameraBatteryPercent.value = null
        _progress.value = 0 to 0
        // Session-scoped reconnect state.
        lastIdentity = null
        reconnectSeenSnapshot = LongArray(0)
        pendingReconnectHandles = LongArray(0)
        _pendingReconnectCount.value = 0
    }

    /** Mark the session disconnected after the transport went away, keeping the seen handles so a
     *  reconnect of the same camera can continue the card session. */
    fun transportLost(reason: String) {
        val value = _status.value
        // Only active states react, so a repeated loss while DISCONNECTED does not retake the
        // snapshot.
        if (value != Status.CONNECTING && value != Status.LOADING && value != Status.READY && value != Status.WORKING) return
        PtpLog.browse("transport lost ($value → DISCONNECTED): $reason")
        flushConfirmedRecovery()
        // Taken before the watcher is cancelled, capturing every handle seen up to the loss.
        reconnectSeenSnapshot = liveSeen.snapshot()
        job?.cancel(); job = null; liveJob?.cancel(); liveJob = null; workJob?.cancel(); workJob = null
        val r = reader; reader = null
        scope.launch(Dispatchers.IO) {
            // Only close here; the session is not closed on a lost transport.
            ptpLock.withLock { r?.let { runCatching { it.close() } } }
        }
        _progress.value = 0 to 0
        _status.value = Status.DISCONNECTED
        _message.value = reason
    }

    /** Stream the selected card photos to the event upload queue; RAW files are skipped. */
    fun uploadSelected(handles: Set<Long>) {
        val r = reader ?: return
        val targets = _photos.value.filter { handles.contains(it.handle) && !it.auto }
        if (targets.isEmpty()) return
        workJob?.cancel()
        workJob = scope.launch(Dispatchers.IO) {
            _status.value = Status.WORKING
            _progress.value = 0 to targets.size
            val accepted = Ref.IntRef()
            val rawSkipped = Ref.IntRef()
            val done = Ref.IntRef()
            processCancellableImports(targets) { photo ->
                if (RawFormats.isRaw(photo.filename)) {
                    rawSkipped.element++
                    done.element++
                    _progress.value = done.element to targets.size
                } else {
                    // Each photo is streamed on its own guard, so one failing photo does not end
                    // the import.
                    uploadSelectedPhoto(photo, r, accepted, rawSkipped, done, targets)
                }
            }
            if (!coroutineContext.isActive) return@launch
            _progress.value = 0 to 0
            _status.value = Status.READY
            val processed = accepted.element
            _message.value = if (uploads.isOnline()) {
                "Uploading $processed photo${plural(processed)} to the event\u2026" + rawSkipSuffix(rawSkipped.element)
            } else {
                "$processed photo${plural(processed)} compressed and saved on your phone. They upload to the event automatically the moment the phone has internet (mobile data, or a Wi-Fi that has internet) \u2014 then they are deleted from the phone. Keep this app open." +
                    rawSkipSuffix(rawSkipped.element)
            }
        }
    }

    /**
     * Upload one selected photo from the camera and update the counters and
     * progress. An accepted photo is marked confirmed. If streaming throws, the
     * photo stays on the camera and is recorded as needing manual action
     * through [UploadManager.recordSourceNeedsManual]; it is marked confirmed
     * only when that call returns true.
     */
    private suspend fun uploadSelectedPhoto(
        p: Photo,
        reader: PtpReader,
        accepted: Ref.IntRef, rawSkipped: Ref.IntRef, done: Ref.IntRef,
        targets: List<Photo>,
    ) {
        // The object info is built from the listed size, name and capture date, with format passed
        // as 0.
        val info = PtpObjectInfo(
            format = 0, compressedSize = p.sizeBytes,
            filename = p.filename, captureDate = p.captureDate,
        )
        val src = if (networkHint) CapturedPhoto.Source.WIFI else CapturedPhoto.Source.USB
        // A thrown failure falls back to PERSIST_FAILED below, so a failed RAW file still counts as
        // skipped.
        runCatching {
            streamCameraObject(
                reader = reader, handle = p.sourceHandle,
                info = info, countForUi = false, source = src,
            ).first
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

    private fun plural(n: Int) = if (n == 1) "" else "s"

    /** Suffix telling the photographer how many RAW photos were skipped; empty when none. */
    private fun rawSkipSuffix(rawSkipped: Int): String =
        if (rawSkipped == 0) "" else " " + context.getString(R.string.camera_raw_skipped, rawSkipped)
}
