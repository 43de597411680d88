/*
 * Keeps the app's screen state in StateFlows and turns UI actions into calls on the shared
 * container's services: auth, upload queue, FTP server, camera browser and USB. Every SignedIn
 * emission from auth loads events. That load passes retention deadlines to the upload queue and
 * may restore a stored shoot session or a pending reminder event. Selecting an event sets the
 * upload target and starts a polling loop that reconciles server photo counts, either through the
 * gallery or through a one-item probe. Local imports go from a folder or picked URIs, to a
 * selection sheet, to one-by-one ingestion with progress. The capture service is started before
 * any browser or FTP connect and stopped once neither is active.
 */
package com.calsarex.camera

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.DocumentsContract
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calsarex.camera.auth.AuthRepository
import com.calsarex.camera.capture.CaptureService
import com.calsarex.camera.capture.UsbFacts
import com.calsarex.camera.ftp.FtpServer
import com.calsarex.camera.net.AppUpdateChecker
import com.calsarex.camera.net.EventDto
import com.calsarex.camera.net.GalleryPaging
import com.calsarex.camera.net.GalleryPhotoDto
import com.calsarex.camera.net.PendingRecord
import com.calsarex.camera.net.PollingPolicy
import com.calsarex.camera.net.SpillStore
import com.calsarex.camera.net.UploadManager
import com.calsarex.camera.net.UploadStats
import com.calsarex.camera.ptp.AutoConnectPolicy
import com.calsarex.camera.ptp.CameraBrowser
import com.calsarex.camera.ptp.CameraCapabilities
import com.calsarex.camera.ptp.PtpIpCandidates
import com.calsarex.camera.ptp.PtpIpConnector
import com.calsarex.camera.ui.ConnectMethod
import com.calsarex.camera.ui.SendIntent
import com.calsarex.camera.ui.appStrings
import com.calsarex.camera.util.LangStore
import com.calsarex.camera.util.LocalImageIngestor
import com.calsarex.camera.util.LocalImageMeta
import com.calsarex.camera.util.LocalIngestIssue
import com.calsarex.camera.util.LocalIngestResult
import com.calsarex.camera.util.SetupPrefs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

/**
 * App state and wiring: auth, event selection, event gallery, local imports,
 * camera browsing and FTP start/stop.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The Application must be a CalsaRexApp, or this cast throws when the view model is built. It
     * is declared before init, so init and the getters below can use it.
     */
    internal val container: AppContainer = (app as CalsaRexApp).container

    /**
     * Lazy, so the host check runs once, on first read.
     */
    val usbHostSupported: Boolean by lazy { container.usb.hostSupported() }

    /**
     * Holds only events that accept uploads. Stats are keyed by event id, one entry per listed
     * event.
     */
    data class EventsUi(
        val loading: Boolean = false,
        val events: List<EventDto> = emptyList(),
        val stats: Map<String, UploadStats> = emptyMap(),
        val error: String? = null,
    )

    /**
     * page is the last page merged into photos. notLanded holds outstanding local queue records
     * older than NOT_LANDED_AFTER_MS.
     */
    data class EventGalleryUi(
        val visible: Boolean = false,
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val photos: List<GalleryPhotoUi> = emptyList(),
        val total: Int = 0,
        val page: Int = 0,
        val hasMore: Boolean = false,
        val notLanded: List<PendingRecord> = emptyList(),
        val error: String? = null,
    )

    private val _events = MutableStateFlow(EventsUi())
    val events = _events.asStateFlow()
    private val _selected = MutableStateFlow<EventDto?>(null)
    val selected = _selected.asStateFlow()
    private val _stage = MutableStateFlow(EventStage.HOME)
    val stage = _stage.asStateFlow()
    private val _sendIntent = MutableStateFlow<SendIntent?>(null)
    val sendIntent = _sendIntent.asStateFlow()
    private val _connectMethod = MutableStateFlow<ConnectMethod?>(null)
    val connectMethod = _connectMethod.asStateFlow()
    private val _openWizardOnEntry = MutableStateFlow(false)
    val openWizardOnEntry = _openWizardOnEntry.asStateFlow()
    private val _leavePrompt = MutableStateFlow(false)
    val leavePrompt = _leavePrompt.asStateFlow()
    private val _eventGallery = MutableStateFlow(EventGalleryUi())
    val eventGallery = _eventGallery.asStateFlow()
    private val _ftpOn = MutableStateFlow(false)
    val ftpOn = _ftpOn.asStateFlow()
    private val _galleryImport = MutableStateFlow(GalleryImportUi())
    val galleryImport = _galleryImport.asStateFlow()
    private val _localSelection = MutableStateFlow(LocalSelectionUi())
    val localSelection = _localSelection.asStateFlow()
    private val ptpIpConnector = PtpIpConnector(app)
    private val _wifiDiscovery = MutableStateFlow(WifiDiscoveryUi())
    val wifiDiscovery = _wifiDiscovery.asStateFlow()
    private var galleryImportJob: Job? = null
    private var galleryLoadJob: Job? = null
    private var galleryReconcileJob: Job? = null
    /**
     * Set by openEventFromReminder when the event is not yet listed. loadEvents consumes it once
     * the list arrives and nothing is selected.
     */
    @Volatile private var pendingReminderEventId: String? = null

    private val _precautionAccepted = MutableStateFlow(false)
    val precautionAccepted = _precautionAccepted.asStateFlow()
    private val _showHelp = MutableStateFlow(false)
    val showHelp = _showHelp.asStateFlow()
    private val _showInstallHelp = MutableStateFlow(false)
    val showInstallHelp = _showInstallHelp.asStateFlow()
    private val _optionalUpdateDismissed = MutableStateFlow(false)
    val optionalUpdateDismissed = _optionalUpdateDismissed.asStateFlow()

    // First-run interview flag. Null = still loading, so the home screen
    // never flashes before the interview is decided.
    private val setupPrefs = SetupPrefs(app)
    private val _showOnboarding = MutableStateFlow<Boolean?>(null)
    val showOnboarding = _showOnboarding.asStateFlow()

    // OTG one-time hint: false until the tech has seen the "connect your
    // camera with a USB cable" notice once. Seeded true so the card doesn't
    // flash in before the stored value is loaded.
    private val _otgHintShown = MutableStateFlow(true)
    val otgHintShown = _otgHintShown.asStateFlow()
    /**
     * Fed from setupPrefs.usbTetherProven by the collector started in init. onUsbAttached reads it
     * as one input to the auto-connect policy.
     */
    internal val _usbTetherProven = MutableStateFlow(false)

    /**
     * Lets only one onUsbAttached run at a time; overlapping attach events return at once.
     */
    private val autoConnecting = AtomicBoolean(false)

    private val _loginBusy = MutableStateFlow(false)
    val loginBusy = _loginBusy.asStateFlow()
    private val _loginError = MutableStateFlow<String?>(null)
    val loginError = _loginError.asStateFlow()

    /**
     * Every field these coroutines touch is declared above, so property initialisation order is
     * satisfied. The launches run independently, so no ordering between restore, prefs loading and
     * the collectors is guaranteed.
     */
    init {
        viewModelScope.launch { auth.restore() }
        // Resolve the onboarding flag (and the OTG hint flag, read in the same
        // pass) before any UI branches on it.
        viewModelScope.launch {
            val loaded = setupPrefs.load()
            _showOnboarding.value = !loaded.onboardingDone
            _otgHintShown.value = loaded.otgHintShown
        }
        viewModelScope.launch {
            setupPrefs.usbTetherProven.collect(UsbTetherFlowCollector(this@MainViewModel))
        }
        viewModelScope.launch {
            container.usbAttachEvents.collect(UsbAttachFlowCollector(this@MainViewModel))
        }
        viewModelScope.launch {
            // StateFlow drops equal consecutive values, so events reload when a new or different
            // SignedIn value arrives, not on every read.
            auth.state.collect { state ->
                if (state is AuthRepository.AuthState.SignedIn) loadEvents()
            }
        }
        // The capture service follows the browser and FTP state.
        viewModelScope.launch { syncCaptureService(this@MainViewModel) }
    }

    /**
     * These getters read the container each time, so the view model keeps no copies of the
     * services.
     */
    val auth: AuthRepository get() = container.auth
    val uploads: UploadManager get() = container.uploads
    val ftp: FtpServer get() = container.ftp
    val browser: CameraBrowser get() = container.browser
    val spill: SpillStore get() = container.spill
    val updates: AppUpdateChecker get() = container.updates
    val online get() = container.network.online
    val authRequired get() = container.uploads.authRequired
    val needsManual get() = container.uploads.needsManual
    val eventInactive get() = container.uploads.eventInactive
    val detectedCameraName get() = container.browser.cameraName

    internal fun setLoginError(msg: String?) {
        _loginError.value = msg
    }

    fun clearLoginError() {
        _loginError.value = null
    }

    data class WifiDiscoveryUi(val searching: Boolean = false, val candidates: List<String> = emptyList())

    enum class EventStage { HOME, SENDING }

    data class GalleryPhotoUi(
        val photo: GalleryPhotoDto,
        val fromThisPhone: Boolean,
    )

    data class GalleryImportUi(
        val importing: Boolean = false,
        val total: Int = 0,
        val accepted: Int = 0,
        val failed: Int = 0,
        val skipped: Int = 0,
        val processed: Int = 0,
        val details: List<LocalImportDetail> = emptyList(),
    )

    data class LocalImportDetail(
        val filename: String,
        val issue: LocalIngestIssue,
    )

    data class LocalSelectionUi(
        val visible: Boolean = false,
        val loading: Boolean = false,
        val candidates: List<LocalImageMeta> = emptyList(),
        val selected: Set<Uri> = emptySet(),
    )

    fun signIn(context: Context) { viewModelScope.launch { auth.beginGoogleSignIn(context) } }

    /** Email+password sign-in. Failure populates [loginError] so the UI can
     *  render an inline message. */
    fun signInWithPassword(email: String, password: String) {
        // Rejected before any coroutine starts. Later the email is trimmed but the password is
        // passed as typed.
        if (email.isBlank() || password.isBlank()) {
            _loginError.value = appStrings(LangStore.cached).errEnterEmailPassword
            return
        }
        viewModelScope.launch {
            // The busy flag brackets the sign-in call, and any earlier error is cleared first.
            _loginBusy.value = true; _loginError.value = null
            val result = auth.signInWithPassword(email.trim(), password)
            _loginBusy.value = false
            result.onSuccess {
                // On success the event list is reloaded and queued uploads are retried with the
                // new session.
                loadEvents(); container.uploads.retryPending()
            }.onFailure { ex ->
                val t = ex.message.orEmpty()
                // Map known auth error messages to localised texts instead of
                // showing the raw message.
                val strings = appStrings(LangStore.cached)
                // Matching is by case-insensitive substring, and the first branch that matches
                // wins. For example, "invalid_grant: Email not confirmed" maps to wrong
                // credentials, not to the unconfirmed-email text.
                _loginError.value = when {
                    t.contains("Invalid login", ignoreCase = true) || t.contains("invalid_grant", ignoreCase = true) -> strings.errWrongCredentials
                    t.contains("Email logins are disabled", ignoreCase = true) || t.contains("provider is disabled", ignoreCase = true) -> strings.errEmailLoginDisabled
                    t.contains("Email not confirmed", ignoreCase = true) -> strings.errEmailNotConfirmed
                    else -> strings.errSignInFailed
                }
            }
        }
    }

    fun onAuthRedirect(uri: Uri) { viewModelScope.launch { handleAuthRedirect(this@MainViewModel, uri) } }

    fun loadEvents() {
        viewModelScope.launch {
            // copy keeps the current list on screen while the reload runs.
            _events.value = _events.value.copy(loading = true, error = null)
            runCatching {
                // Retentions come from every returned event, including ones filtered out below. An
                // expiresAt that Instant.parse rejects (it needs an ISO-8601 instant with zone
                // designator) is logged, and that event is left out of the map.
                val all = container.api.listEvents()
                // Hand the server's retention deadlines to the upload queue.
                val retentions = all.mapNotNull { dto ->
                    dto.expiresAt?.let { expiresAt ->
                        runCatching { Instant.parse(expiresAt).toEpochMilli() }.fold(
                            onSuccess = { dto.id to it },
                            onFailure = {
                                Log.w("MainViewModel", "invalid expires_at for event ${dto.id}")
                                null
                            },
                        )
                    }
                }.toMap()
                // The queue gets the deadlines before the list is filtered or stats are read.
                container.uploads.reconcileEventRetentions(retentions)
                val list = all.filter { it.acceptsUploads }
                // Stats are read per listed event, so hidden events get no entry.
                val stats = list.associate { it.id to container.uploads.statsForEvent(it.id) }
                _events.value = EventsUi(loading = false, events = list, stats = stats, error = null)
                // If an event is already selected, the session restore and the reminder below are
                // both skipped.
                if (_selected.value != null) return@launch
                // Restore the event of a stored shoot session if it is still listed.
                val rec = container.shootSessions.load()
                val match = rec?.let { r -> list.firstOrNull { it.id == r.eventId } }
                if (match != null && rec != null) {
                    _selected.value = match
                    container.uploads.setTargetEvent(match.id, match.name)
                    startGalleryReconciliation(match.id)
                    _ftpOn.value = rec.ftpEnabled
                }
                // A reminder applies only if the session restore selected nothing. In that case
                // the pending id is cleared whether or not the event was found, so it gets a
                // single attempt. If a session was restored, the id stays pending.
                pendingReminderEventId?.let { eventId ->
                    if (_selected.value == null) {
                        list.firstOrNull { it.id == eventId }?.let(::selectEvent)
                        pendingReminderEventId = null
                    }
                }
            }.onFailure {
                // Signs out only when the message says "Not signed in" and auth already reports
                // SignedOut. return@onFailure then skips the error UI.
                val msg = it.message
                // Drop the session if the backend rejects auth.
                if (msg != null && msg.contains("Not signed in", ignoreCase = true) && auth.state.value is AuthRepository.AuthState.SignedOut) {
                    auth.signOut()
                    return@onFailure
                }
                Log.w("MainViewModel", "loadEvents failed", it)
                val s = appStrings(LangStore.cached)
                // Error mapping:
                //   - no link / timeout / connect failure or offline  =>  "no internet connection"
                //   - a 5xx answer from the events endpoint            =>  "service temporarily unavailable"
                //   - anything else                                    =>  generic fallback
                val errMsg =
                    when {
                        // Order matters: transport exceptions and offline state win over the 5xx
                        // check. For example, a message containing "events 503" maps to
                        // errServerProblem, while "events 404" falls through to errEventsGeneric.
                        it is UnknownHostException ||
                            it is ConnectException ||
                            it is InterruptedIOException ||
                            !container.network.online.value -> s.errNoInternet
                        it.message?.let { m -> Pattern.compile("events 5\\d\\d").matcher(m).find() } == true -> s.errServerProblem
                        else -> s.errEventsGeneric
                    }
                // On error the list and stats are emptied, not kept.
                _events.value = EventsUi(loading = false, events = emptyList(), stats = emptyMap(), error = errMsg)
            }
        }
    }

    /** Open an event from a reminder. If the event list doesn't contain it
     *  yet, remember it and load the events; it is selected once they arrive. */
    fun openEventFromReminder(eventId: String) {
        // Ignored when the id is blank or an event is already open.
        if (eventId.isBlank() || _selected.value != null) return
        _events.value.events.firstOrNull { it.id == eventId }?.let {
            selectEvent(it); pendingReminderEventId = null
        } ?: run {
            pendingReminderEventId = eventId; loadEvents()
        }
    }

    fun selectEvent(e: EventDto) {
        // Resets stage, send intent, wizard and leave prompt so the new event opens on its home
        // screen.
        _stage.value = EventStage.HOME; _sendIntent.value = null
        _openWizardOnEntry.value = false; _leavePrompt.value = false
        _selected.value = e; container.uploads.setTargetEvent(e.id, e.name); startGalleryReconciliation(e.id)
    }

    /** Periodically re-reads the selected event's server counts. Waits while the
     *  screen is off and backs off after failures. */
    private fun startGalleryReconciliation(eventId: String) {
        // Only one loop runs; a new selection cancels the previous one. The loop also ends by
        // itself once the selected id differs from eventId.
        galleryReconcileJob?.cancel()
        galleryReconcileJob = viewModelScope.launch {
            var failures = 0
            while (isActive && _selected.value?.id == eventId) {
                // With the screen off it only sleeps a jittered interval. There is no network
                // call, and the failure count is unchanged.
                val power = getApplication<Application>().getSystemService(Context.POWER_SERVICE) as? PowerManager
                if (power != null && !power.isInteractive) {
                    delay(PollingPolicy.jittered(GALLERY_RECONCILE_MS))
                    continue
                }
                // While the gallery is visible, its page-1 load does the reconciliation. If a load
                // is already running, the loop waits on that job instead of starting another.
                if (_eventGallery.value.visible) {
                    // With the gallery open, page 1 of the gallery itself carries the counts.
                    val job = if (!_eventGallery.value.loading) {
                        // Can still return null if another load started in between; job?.join then
                        // returns at once.
                        loadGalleryPage(eventId, 1, replace = true, force = false)
                    } else {
                        galleryLoadJob
                    }
                    job?.join()
                    // The failure streak follows the gallery's error field after the join, and
                    // resets to 0 on success.
                    failures = if (_eventGallery.value.error == null) 0 else failures + 1
                } else {
                    // Fetches page 1 with one item just to read the counts. Landed is total minus
                    // processing, floored at 0. For example, total 40 and processing 5 give 35
                    // landed and 5 processing.
                    val probe = runCatching { container.api.eventPhotos(eventId, 1, 1) }
                    probe.onSuccess { dto ->
                        container.uploads.reconcileServerCounts(eventId, (dto.total - dto.processing).coerceAtLeast(0), dto.processing)
                    }
                    probe.exceptionOrNull()?.let {
                        Log.w("MainViewModel", "server landed-count reconciliation failed (${it.javaClass.simpleName})")
                    }
                    failures = if (probe.isFailure) failures + 1 else 0
                }
                // The wait grows with consecutive failures, from the 20 s base up to the 120 s
                // cap, as computed by PollingPolicy.failureDelay.
                delay(PollingPolicy.failureDelay(GALLERY_RECONCILE_MS, failures, GALLERY_RECONCILE_MAX_MS))
            }
        }
    }

    fun clearSelection() {
        // Tear down any running FTP listener and the foreground service.
        stopAll()
        // After stopAll, the reconcile loop is cancelled and the gallery hidden. Then the event
        // state is reset and the queue target cleared.
        galleryReconcileJob?.cancel(); closeEventGallery()
        _stage.value = EventStage.HOME; _sendIntent.value = null; _selected.value = null
        container.uploads.targetEventId = null
    }

    fun openEventGallery() {
        val eventId = _selected.value?.id ?: return
        // Marked visible before loading, so the reconcile loop switches to the gallery path.
        _eventGallery.value = _eventGallery.value.copy(visible = true)
        loadGalleryPage(eventId, 1, replace = true, force = false)
    }

    fun closeEventGallery() {
        _eventGallery.value = _eventGallery.value.copy(visible = false)
    }

    fun loadMoreEventGallery() {
        val current = _eventGallery.value
        val eventId = _selected.value?.id ?: return
        // Does nothing while a load runs or when the server reported no more pages. Otherwise it
        // appends page + 1.
        if (!current.loading && current.hasMore) loadGalleryPage(eventId, current.page + 1, replace = false, force = false)
    }

    fun refreshEventGallery() {
        val eventId = _selected.value?.id ?: return
        // The running load is cancelled, and force skips the loading guard, so the refresh goes
        // ahead even mid-load.
        galleryLoadJob?.cancel()
        loadGalleryPage(eventId, 1, replace = true, force = true)
    }

    fun retryUploads() {
        container.uploads.retryPending()
    }

    fun retryInactiveUploads() {
        val eventId = _selected.value?.id ?: return
        viewModelScope.launch {
            container.uploads.retryGalleryItems(eventId)
            // If another event was selected during the retry, the result is dropped.
            if (_selected.value?.id != eventId) return@launch
            // Only the overdue local items are refreshed; the photo list stays as it is.
            _eventGallery.value = _eventGallery.value.copy(notLanded = overdueLocalItems(eventId))
        }
    }

    private suspend fun overdueLocalItems(eventId: String): List<PendingRecord> {
        // Records created at or before now minus 5 minutes count as overdue. For example, with now
        // = 1_000_000 ms the cutoff is 700_000, so a record at 650_000 qualifies and one at
        // 800_000 does not.
        val overdueBefore = System.currentTimeMillis() - NOT_LANDED_AFTER_MS
        return container.uploads.outstandingForEvent(eventId).filter { it.createdAt <= overdueBefore }
    }

    private fun loadGalleryPage(eventId: String, page: Int, replace: Boolean, force: Boolean): Job? {
        // Returns null and loads nothing when a load runs and force is false.
        if (_eventGallery.value.loading && !force) return null
        val job = viewModelScope.launch {
            // refreshing is true only for replace loads, which are page 1 here. It shows the
            // pull-to-refresh state, as opposed to appending.
            _eventGallery.value = _eventGallery.value.copy(loading = true, refreshing = replace, error = null)
            runCatching {
                val dto = container.api.eventPhotos(eventId, page)
                val fromThisPhone = container.uploads.phoneOriginHashes(eventId)
                // With replace the old list is discarded; otherwise the page is merged into the
                // photos already shown.
                val merged = GalleryPaging.merge(_eventGallery.value.photos.map { it.photo }, dto.photos, replace)
                // Mark which photos were uploaded from this phone.
                val reconciledPhotos = GalleryPaging.wholeEventGallery(merged, fromThisPhone).map { GalleryPhotoUi(it.first, it.second) }
                _eventGallery.value = _eventGallery.value.copy(
                    loading = false, refreshing = false, photos = reconciledPhotos, total = dto.total,
                    page = dto.page, hasMore = dto.hasMore, notLanded = overdueLocalItems(eventId),
                )
                // Photos still processing on the server are not counted as landed.
                container.uploads.reconcileServerCounts(eventId, (dto.total - dto.processing).coerceAtLeast(0), dto.processing)
            }.onFailure {
                // Cancellation is rethrown, so a cancelled load (for example by
                // refreshEventGallery) does not set refresh_failed.
                if (it is CancellationException) throw it
                Log.w("MainViewModel", "event gallery refresh failed (${it.javaClass.simpleName})")
                _eventGallery.value = _eventGallery.value.copy(
                    loading = false, refreshing = false, error = "refresh_failed",
                )
            }
        }
        // Kept so refreshEventGallery can cancel it and the reconcile loop can join it.
        galleryLoadJob = job
        return job
    }

    /** Collects all image documents below a picked folder tree, breadth first. */
    internal fun enumerateFolderImages(context: Context, treeUri: Uri): List<Uri> {
        val resolver = context.contentResolver
        // Breadth-first walk. visited ensures a document id reached twice is queried only once.
        val pending = ArrayDeque<String>()
        val visited = HashSet<String>()
        val images = ArrayList<Uri>()
        pending.addLast(DocumentsContract.getTreeDocumentId(treeUri))
        while (pending.isNotEmpty()) {
            val documentId = pending.removeFirst()
            if (!visited.add(documentId)) continue
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId)
            try {
                // A null cursor skips that branch silently. A thrown error is logged, and the walk
                // continues with the remaining queued folders.
                resolver.query(childrenUri, arrayOf("document_id", "mime_type"), null, null, null)?.use { cursor ->
                    val idColumn = cursor.getColumnIndexOrThrow("document_id")
                    val mimeColumn = cursor.getColumnIndexOrThrow("mime_type")
                    while (cursor.moveToNext()) {
                        val childId = cursor.getString(idColumn)
                        val mimeType: String? = cursor.getString(mimeColumn)
                        // Subfolders are queued, not returned.
                        if (mimeType == "vnd.android.document/directory") {
                            pending.addLast(childId)
                            continue
                        }
                        if (mimeType != null && mimeType.startsWith("image/") || mimeType == "application/octet-stream") {
                            images.add(DocumentsContract.buildDocumentUriUsingTree(treeUri, childId))
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w("MainViewModel", "folder branch could not be read (${t.javaClass.simpleName})")
            }
        }
        return images
    }

    internal fun galleryMeta(context: Context, uri: Uri, index: Int): LocalImageMeta {
        var displayName: String? = null
        // Stays 0 when the provider reports no size, a null size, or a negative size.
        var size = 0L
        context.contentResolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameColumn = cursor.getColumnIndex("_display_name")
                val sizeColumn = cursor.getColumnIndex("_size")
                displayName = if (nameColumn >= 0) cursor.getString(nameColumn) else null
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                    val reported = cursor.getLong(sizeColumn)
                    if (reported >= 0L) size = reported
                }
            }
        }
        val mimeType = context.contentResolver.getType(uri)
        // Fall back to a numbered name when the provider reports none.
        val filename = displayName?.takeIf { it.isNotBlank() } ?: "phone-photo-${index + 1}"
        return LocalImageMeta(uri, filename, mimeType, size)
    }

    fun importFolder(context: Context, treeUri: Uri) {
        // If the permission cannot be persisted, the failure is logged and enumeration still runs
        // with the current grant.
        runCatching {
            context.contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.onFailure {
            Log.w("MainViewModel", "folder permission could not be persisted (${it.javaClass.simpleName})")
        }
        viewModelScope.launch {
            // Enumeration runs on IO. An empty result makes prepareLocalSelection return without
            // opening the sheet.
            val uris = withContext(Dispatchers.IO) { enumerateFolderUris(this@MainViewModel, context, treeUri) }
            prepareLocalSelection(context, uris)
        }
    }

    fun prepareLocalSelection(context: Context, uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            // The sheet opens in loading state before metadata is read.
            _localSelection.value = LocalSelectionUi(visible = true, loading = true)
            val metas = withContext(Dispatchers.IO) { galleryMetas(this@MainViewModel, context, uris) }
            _localSelection.value = LocalSelectionUi(
                visible = true,
                loading = false,
                candidates = metas,
                selected = metas.mapTo(LinkedHashSet()) { it.uri },
            )
        }
    }

    fun toggleLocalSelection(uri: Uri) {
        val current = _localSelection.value
        val selection = current.selected.toMutableSet()
        // add returns false when the URI is already selected, so the same call toggles it off.
        if (!selection.add(uri)) selection.remove(uri)
        _localSelection.value = current.copy(selected = selection)
    }

    fun selectAllLocal() {
        val current = _localSelection.value
        _localSelection.value = current.copy(selected = current.candidates.mapTo(LinkedHashSet()) { it.uri })
    }

    fun cancelLocalSelection() {
        _localSelection.value = LocalSelectionUi()
    }

    fun confirmLocalSelection(context: Context) {
        val current = _localSelection.value
        // The import order follows the candidate list, not the order of taps.
        val uris = current.candidates.filter { current.selected.contains(it.uri) }.map { it.uri }
        // The sheet is reset before the import begins.
        _localSelection.value = LocalSelectionUi()
        importFromGallery(context, uris)
    }

    fun importFromGallery(context: Context, uris: List<Uri>) {
        // One import at a time: calls while importing, or with no URIs, are ignored.
        if (uris.isEmpty() || _galleryImport.value.importing) return
        galleryImportJob = viewModelScope.launch {
            val details = ArrayList<LocalImportDetail>()
            _galleryImport.value = GalleryImportUi(importing = true, total = uris.size)
            var accepted = 0
            var failed = 0
            var skipped = 0
            // Items are ingested one after another. Progress is published after each item,
            // whatever its outcome.
            for ((index, uri) in uris.withIndex()) {
                try {
                    val meta = withContext(Dispatchers.IO) { galleryMetaOf(this@MainViewModel, context, uri, index) }
                    when (val result = LocalImageIngestor.ingest(context, meta, container.uploads)) {
                        LocalIngestResult.Accepted -> accepted++
                        is LocalIngestResult.Skipped -> {
                            skipped++
                            details.add(LocalImportDetail(meta.filename, result.issue))
                        }
                        is LocalIngestResult.Failed -> {
                            failed++
                            details.add(LocalImportDetail(meta.filename, result.issue))
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Log.w("MainViewModel", "gallery import item failed index=$index (${t.javaClass.simpleName})")
                    failed++
                }
                // processed is index + 1; after the third of ten items it reads 3 of 10.
                _galleryImport.value = GalleryImportUi(true, uris.size, accepted, failed, skipped, index + 1, details.toList())
            }
            _galleryImport.value = GalleryImportUi(false, uris.size, accepted, failed, skipped, uris.size, details.toList())
        }
    }

    fun cancelGalleryImport() {
        galleryImportJob?.cancel()
        galleryImportJob = null
        // Counts and details already published stay visible; only the importing flag drops.
        _galleryImport.value = _galleryImport.value.copy(importing = false)
    }

    fun dismissNeedsManual() { container.uploads.dismissNeedsManual() }
    fun dismissOptionalUpdate() { _optionalUpdateDismissed.value = true }
    fun signOut() {
        // Stop FTP and the foreground service before tearing down the session.
        stopAll()
        _selected.value = null
        // The local queue stays on the device; uploads are detached before signing out.
        viewModelScope.launch { container.uploads.detachForSignOut(); auth.signOut() }
    }

    /** Signs out and deletes the local upload queue. */
    fun signOutAndDeleteLocalQueue() {
        stopAll()
        _selected.value = null
        // The queue is purged first, then the session ends.
        viewModelScope.launch { container.uploads.purge(); auth.signOut() }
    }

    fun retryBrowse() { container.browser.reconnect() }
    fun refreshBrowser() { container.browser.refresh() }

    /**
     * true selects VENUE_WIFI, false selects PHONE_HOTSPOT.
     */
    fun setFtpVenueNetwork(venue: Boolean) { container.ftp.setNetworkPath(if (venue) FtpServer.NetworkPath.VENUE_WIFI else FtpServer.NetworkPath.PHONE_HOTSPOT) }

    fun clearBrowserMessage() { container.browser.clearMessage() }

    fun downloadSelected(handles: Set<Long>) { container.browser.downloadSelected(handles) }
    fun uploadSelected(handles: Set<Long>) { container.browser.uploadSelected(handles) }
    /** Sends one photo of the camera's card to the event. */
    fun uploadPhoto(photo: CameraBrowser.Photo) = uploadSelected(setOf(photo.handle))

    fun acceptPrecaution() { _precautionAccepted.value = true }

    fun openSendChooser() {
        _sendIntent.value = null
        _stage.value = EventStage.SENDING
        // The flag stays set until wizardOpened clears it.
        _openWizardOnEntry.value = true
    }

    fun confirmLeaveEvent() { _leavePrompt.value = true }
    fun dismissLeavePrompt() { _leavePrompt.value = false }
    /**
     * Closes the prompt, then clearSelection stops FTP, the browser and the service.
     */
    fun endSession() { _leavePrompt.value = false; clearSelection() }
    fun backToEventHome() { _stage.value = EventStage.HOME }

    fun setSendIntent(intent: SendIntent) { _sendIntent.value = intent }
    fun setConnectMethod(method: ConnectMethod) { _connectMethod.value = method }
    fun wizardOpened() { _openWizardOnEntry.value = false }

    fun pauseForInactiveEvent() { stopAll() }
    fun acknowledgeInactiveEvent() { container.uploads.acknowledgeInactiveEvent() }

    fun openHelp() { _showHelp.value = true }
    fun closeHelp() { _showHelp.value = false }

    /** Re-open the first-run interview.
     *  Unlike [finishOnboarding], this does NOT touch the persisted
     *  onboarding-done flag — the tech already passed it; this is a refresher. */
    fun openOnboarding() { _showHelp.value = false; _showOnboarding.value = true }

    /** Mark the one-time OTG cable-connection notice as seen: flips the gate and
     *  persists it so the card never reappears. */
    fun markOtgHintShown() {
        // Set in memory first so the card hides at once; the stored flag is written afterwards.
        _otgHintShown.value = true
        viewModelScope.launch { setupPrefs.setOtgHintShown() }
    }

    /** Mark the interview as seen — it never re-appears after this (persisted).
     *  Also clears any leftover send intent: returning to the normal flow must
     *  land on the home screen, never skip into the wizard/chooser. */
    fun finishOnboarding() {
        _showOnboarding.value = false
        _stage.value = EventStage.HOME
        _sendIntent.value = null
        _openWizardOnEntry.value = false
        viewModelScope.launch { setupPrefs.setOnboardingDone() }
    }

    fun openInstallHelp() { _showInstallHelp.value = true }
    fun closeInstallHelp() { _showInstallHelp.value = false }

    fun isValidCameraAddress(value: String): Boolean = PtpIpCandidates.isValidIpv4(value)

    fun discoverWifiCameras() {
        // A second call while searching is ignored. searching drops only after discover returns.
        if (_wifiDiscovery.value.searching) return
        viewModelScope.launch {
            _wifiDiscovery.value = WifiDiscoveryUi(searching = true)
            _wifiDiscovery.value = WifiDiscoveryUi(searching = false, candidates = ptpIpConnector.discover().map { it.host })
        }
    }

    fun browseUsb(context: Context) {
        // The service starts before the connect; its network flag mirrors whether FTP is on.
        CaptureService.start(context, _ftpOn.value)
        container.browser.connect("USB camera", false) { container.usb.open() }
    }

    fun browseWifi(context: Context, ip: String, manualPin: String? = null) {
        // A blank IP becomes null, which means auto-discovery. A typed but invalid IPv4 returns
        // without starting anything.
        val typed = ip.trim().takeIf { it.isNotEmpty() }
        if (typed != null && !PtpIpCandidates.isValidIpv4(typed)) return
        // Wi-Fi browsing passes true to the service because it runs over the network.
        CaptureService.start(context, true)
        val label = typed ?: "auto-discover"
        val capability = CameraCapabilities.pinFor(manualPin)
        container.browser.connect("Wi-Fi · $label", true) { ptpIpConnector.connect(typed, capability) }
    }

    /** Connects to a freshly attached USB camera on its own when the policy allows it. */
    fun onUsbAttached(context: Context) {
        // A concurrent call returns here. finally clears the guard even when a step throws.
        if (!autoConnecting.compareAndSet(false, true)) return
        try {
            val tetherProven = _usbTetherProven.value
            // Counts as ready only when an event is selected and the queue has a target.
            val eventReady = _selected.value != null && container.uploads.targetEventId != null
            // A throwing permission check counts as no permission.
            val hasPermission = runCatching { container.usb.hasCameraPermission() }.getOrDefault(false)
            val status = container.browser.status.value
            // The network is in use if FTP is on or the browser runs over a network transport.
            val networkInUse = _ftpOn.value || container.browser.usesNetworkTransport
            // Besides the policy, the browser must be IDLE, so an existing session is not
            // replaced.
            if (AutoConnectPolicy.shouldAutoConnect(tetherProven, eventReady, hasPermission, status, networkInUse) &&
                status == CameraBrowser.Status.IDLE
            ) {
                browseUsb(context)
            }
        } catch (t: Throwable) {
            // Errors are logged, not rethrown, so attach handling carries on.
            Log.w("MainViewModel", "USB auto-connect attempt failed; one-tap remains available", t)
        } finally {
            autoConnecting.set(false)
        }
    }

    fun usbFacts(attached: Boolean): UsbFacts = container.usb.facts(attached, null, false)

    /**
     * Stops FTP, then the browser, clears the FTP flag and finally stops the service.
     */
    fun stopAll() {
        ftp.stop()
        container.browser.stop()
        _ftpOn.value = false
        CaptureService.stop(getApplication())
    }

    fun closeBrowser() {
        container.browser.stop()
        stopServiceIfIdle()
    }

    fun reauthenticateForUploads() {
        stopAll()
        _selected.value = null
        viewModelScope.launch { auth.signOut() }
    }

    fun resumeCapture() {
        // The service's network flag is true if FTP is on or the browser uses a network transport.
        CaptureService.start(getApplication(), _ftpOn.value || container.browser.usesNetworkTransport)
    }

    fun enableFtp(context: Context) {
        // The service starts before the flag is set and the server is started.
        CaptureService.start(context, true)
        _ftpOn.value = true
        container.ftp.start()
    }

    /** Stops the FTP server and starts it again, e.g. after it reported an error. */
    fun restartFtp() {
        // _ftpOn is left as it is; only the server is cycled.
        container.ftp.stop()
        container.ftp.start()
    }

    fun disableFtp() {
        container.ftp.stop()
        _ftpOn.value = false
        stopServiceIfIdle()
    }

    private fun stopServiceIfIdle() {
        // Stops the service only when FTP is off and the browser is inactive. Otherwise it starts
        // it again with the current network flag.
        if (!_ftpOn.value && !container.browser.isActive) CaptureService.stop(getApplication())
        else CaptureService.start(getApplication(), _ftpOn.value || container.browser.usesNetworkTransport)
    }

    private companion object {
        /**
         * 5 minutes, that is 300_000 ms.
         */
        const val NOT_LANDED_AFTER_MS = 5 * 60 * 1000L

        /**
         * 20 s base interval for count reconciliation; the back-off stops growing at the 120 s cap
         * below.
         */
        const val GALLERY_RECONCILE_MS = 20_000L
        const val GALLERY_RECONCILE_MAX_MS = 120_000L
    }
}
