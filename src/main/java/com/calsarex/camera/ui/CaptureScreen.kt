/*
 * Draws the capture stage from view-model flows, showing either the phone-upload screen or the FTP
 * card, camera connect buttons, gallery import bar and feed or camera browser, with the readiness
 * check, wizard, connection sheet and two gate dialogs layered above. Connect actions that hit the
 * safety or cable gate park a retry lambda in pendingAction or pendingOtgAction, and a non-null
 * value is what makes the matching dialog appear at the end of CaptureScreen. Confirming a dialog
 * records the answer in the view model first and then reruns the parked lambda. The gates read
 * precautionOk and otgHintShown through FlowValue, so that rerun sees the new answer at once.
 */
package com.calsarex.camera.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.R
import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.ftp.FtpServer
import com.calsarex.camera.ptp.CameraBrowser
import com.calsarex.camera.ui.theme.Es
import com.calsarex.camera.util.LangStore
import com.calsarex.camera.util.OemHints
import com.calsarex.camera.util.WizardMemory
import com.calsarex.camera.util.WizardPrefs
import kotlinx.coroutines.flow.StateFlow

/**
 * Reads a view-model flow's current value when asked, not at the last recomposition: the connect
 * gates run right after an accept or a hint confirm, before any recomposition.
 */
private class FlowValue<T>(private val flow: StateFlow<T>) : State<T> {
    /**
     * Each read goes straight to the flow, so a gate called moments after the view model changes
     * sees the new value even though no recomposition has happened since.
     */
    override val value: T get() = flow.value
}

/**
 * The SENDING stage: FTP receive, camera connection by cable or Wi-Fi with the camera's card
 * browser, the feed of photos on their way, the gallery import's progress, and the connect
 * wizard over it on entry. Photos from this phone (send intent PHONE) show [PhoneUploadScreen].
 */
@Composable
fun CaptureScreen(vm: MainViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { LangStore(context) }
    // Starts from LangStore.cached until the store emits, so the first frame already uses the last
    // known language.
    val lang by store.lang.collectAsState(initial = LangStore.cached)
    val s = appStrings(lang)
    // Only "te" picks the Telugu wizard strings; every other value, including an unexpected one,
    // falls back to English.
    val ws = if (lang == "te") WizardStrings.TE else WizardStrings.EN

    val event by vm.selected.collectAsState()
    val sendIntent by vm.sendIntent.collectAsState()
    val openOnEntry by vm.openWizardOnEntry.collectAsState()
    val browserStatus by vm.browser.status.collectAsState()
    val feed by vm.uploads.feed.collectAsState()

    // Keyed on vm so a new view model gets new wrappers; the wrappers never cache, so no other key
    // is needed for freshness.
    val precautionOk = remember(vm) { FlowValue(vm.precautionAccepted) }
    val otgHintShown = remember(vm) { FlowValue(vm.otgHintShown) }
    // Plain remember: a parked action is lost if the activity is recreated and its dialog simply
    // does not come back, whereas showWizard below is saveable.
    val pendingAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val pendingOtgAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val oemHint = remember { OemHints.forManufacturer(Build.MANUFACTURER) }
    // The permission answer is ignored; the connect action goes on whether or not notifications
    // are granted.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // A cancelled pick yields an empty list, which is handed to prepareLocalSelection like any
    // other result.
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        vm.prepareLocalSelection(context, uris)
    }
    // Rebuilt only when vm or context changes; the other arguments are remembered holders read
    // through their value when the handler runs.
    val onToggleFtp = remember(vm, context) {
        FtpToggleHandler(vm, context, notifPermission, precautionOk, pendingAction)
    }
    val onBrowseUsb = remember(vm, context) {
        BrowseUsbHandler(notifPermission, vm, context, oemHint, otgHintShown, pendingOtgAction, precautionOk, pendingAction)
    }
    val onBrowseWifi = remember(vm, context) {
        BrowseWifiHandler(vm, context, notifPermission, precautionOk, pendingAction)
    }

    val wizardPrefs = remember { WizardPrefs(context) }
    // Placeholder until loadWizardMemory fills it from WizardPrefs when the sheet opens.
    val wizardMemory = remember { mutableStateOf(WizardMemory(showDontShowAgain = true)) }
    // Saveable so an open wizard stays open across recreation, while wizardStartAt is plain
    // remember and comes back as null.
    val showWizard = rememberSaveable { mutableStateOf(false) }
    val wizardStartAt = remember { mutableStateOf<ConnectMethod?>(null) }
    var showSheet by remember { mutableStateOf(false) }
    var showReadiness by remember { mutableStateOf(false) }
    // Loaded each time the sheet opens, so it marks what WizardPrefs holds however the wizard closed.
    LaunchedEffect(showSheet) { if (showSheet) loadWizardMemory(wizardPrefs, wizardMemory) }
    // The effect reruns only when openOnEntry changes, and each time it turns true the wizard
    // opens at its default start and vm.wizardOpened() is told.
    LaunchedEffect(openOnEntry) {
        if (openOnEntry) {
            wizardStartAt.value = null
            showWizard.value = true
            vm.wizardOpened()
        }
    }
    // A null method lets the wizard choose its own first step; a given method starts it there.
    fun openWizardAt(m: ConnectMethod?) {
        wizardStartAt.value = m
        showWizard.value = true
    }

    // Back always leaves for event home while this screen is composed; open dialogs take back
    // presses through their own onDismissRequest.
    BackHandler { vm.backToEventHome() }
    Box(modifier.fillMaxSize().background(Es.bgBase)) {
        // PHONE replaces only the column; readiness, wizard and dialogs are still drawn over
        // PhoneUploadScreen.
        if (sendIntent == SendIntent.PHONE) {
            PhoneUploadScreen(vm)
        } else {
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 10.dp)) {
                CaptureHeader(vm, s, event?.name) { showReadiness = true }
                FtpCard(vm, s, ws, onToggleFtp)
                Spacer(Modifier.height(10.dp))
                // The connect buttons show only while no camera session is active; any other
                // status swaps the feed below for the camera browser.
                if (browserStatus == CameraBrowser.Status.IDLE) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // USB goes straight to the gated handler, while Wi-Fi first opens the
                        // wizard at its Wi-Fi step.
                        GhostButton(ws.connectUsbTitle, onBrowseUsb, Modifier.weight(1f))
                        GhostButton(ws.connectWifiTitle, { openWizardAt(ConnectMethod.WIFI) }, Modifier.weight(1f))
                    }
                    TextButton(onClick = { showSheet = true }) { Text(s.captureConnectOptions, color = Es.gold) }
                }
                GalleryImportBar(vm, s)
                // Weight takes the height left after the cards, so the grid or browser scrolls
                // inside it rather than pushing the column.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (browserStatus != CameraBrowser.Status.IDLE) CameraBrowsePanel(vm, s) else FeedGrid(feed, s)
                }
            }
        }
        // Every readiness action closes it first; the manual choice also leaves for event home.
        if (showReadiness) {
            ReadinessScreen(
                vm = vm,
                dto = event,
                onClose = { showReadiness = false },
                onOpenWizard = { showReadiness = false; openWizardAt(null) },
                onShowManual = { showReadiness = false; vm.backToEventHome() },
            )
        }
        // The content is remembered on vm and context, so the wizard's content is not rebuilt on
        // each recomposition of this screen.
        AnimatedVisibility(
            visible = showWizard.value,
            enter = fadeIn(),
            exit = fadeOut(),
            content = remember(vm, context) {
                CaptureScreenWizardContent(
                    vm, precautionOk, otgHintShown, wizardStartAt, wizardMemory, showWizard,
                    notifPermission, galleryPicker, wizardPrefs, context, scope,
                    onToggleFtp, onBrowseUsb, onBrowseWifi,
                )
            }.content,
        )
    }

    // remembered is null when WizardPrefs holds no last method; picking closes the sheet before
    // opening the wizard at that method.
    if (showSheet) {
        ConnectionTypeSheet(
            s, ws,
            remembered = wizardMemory.value.lastMethod?.let(MethodFromPrefsKeyRef),
            onPick = { m -> showSheet = false; openWizardAt(m) },
            onPhonePhotos = { showSheet = false; vm.setSendIntent(SendIntent.PHONE) },
            onDismiss = { showSheet = false },
        )
    }
    // The action is cleared before act() runs, so if the rerun parks again its new value is not
    // wiped out; dismissing drops it and nothing connects.
    pendingAction.value?.let { act ->
        AlertDialog(
            onDismissRequest = { pendingAction.value = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.acceptPrecaution()
                    pendingAction.value = null
                    act()
                }) { Text(ws.iUnderstand, color = Es.gold, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { pendingAction.value = null }) { CancelButtonLabel(s)(this) } },
            title = { Text(ws.safetyTitle, fontWeight = FontWeight.Bold) },
            text = { Text(ws.safetyBody, color = Es.textSecondary) },
            containerColor = Es.bgRaised,
        )
    }
    // The path text follows the same "te" rule as the strings, and it is appended to the body only
    // when oemHint.showOtg is set.
    pendingOtgAction.value?.let { act ->
        val path = if (lang == "te") oemHint.otgHintTe else oemHint.otgHint
        AlertDialog(
            onDismissRequest = { pendingOtgAction.value = null },
            confirmButton = { OtgHintConfirmButton(vm, act, pendingOtgAction, s)() },
            dismissButton = { OtgHintCancelButton(pendingOtgAction, s)() },
            title = { Text(s.otgHintTitle, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    if (oemHint.showOtg) "${s.otgHintBody}\n\n${s.otgHintPath(path)}" else s.otgHintBody,
                    color = Es.textSecondary,
                )
            },
            containerColor = Es.bgRaised,
        )
    }
}

/**
 * Back arrow, event title and readiness button; a null or blank event name falls back to
 * liveEventFallback.
 */
@Composable
private fun CaptureHeader(vm: MainViewModel, s: AppStrings, eventName: String?, onReadiness: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Read here because the semantics block is not composable and cannot call stringResource
        // itself.
        val backDescription = stringResource(R.string.cd_back)
        TextButton(
            onClick = vm::backToEventHome,
            modifier = Modifier.semantics { contentDescription = backDescription },
        ) { Text("←", color = Es.gold, fontSize = 22.sp) }
        Column(Modifier.weight(1f)) {
            Text(s.uploadingTo, color = Es.textMuted, fontSize = 12.sp)
            ScreenTitle(eventName?.ifBlank { null } ?: s.liveEventFallback, maxLines = 1)
        }
        TextButton(onClick = onReadiness) { Text(s.readyCheck, color = Es.gold) }
    }
}

/**
 * FTP receive: the switch, then what the camera must be given (address, port, code) and how the
 * camera's session stands, the network it is served on, and a retry after an error.
 */
@Composable
private fun FtpCard(vm: MainViewModel, s: AppStrings, ws: WizardStrings, onToggleFtp: (Boolean) -> Unit) {
    // All five flows are collected even while the switch is off, so the card recomposes on any FTP
    // change.
    val ftpOn by vm.ftpOn.collectAsState()
    val state by vm.ftp.state.collectAsState()
    val creds by vm.ftp.creds.collectAsState()
    val session by vm.ftp.sessionState.collectAsState()
    val path by vm.ftp.networkPath.collectAsState()
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ws.connectAutoTitle, color = Es.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Switch(
                checked = ftpOn,
                onCheckedChange = onToggleFtp,
                colors = SwitchDefaults.colors(checkedTrackColor = Es.gold),
            )
        }
        // With FTP off only the switch row is shown; the status lines and network choice are
        // skipped.
        if (!ftpOn) return@GlassCard
        when (state) {
            FtpServer.State.ERROR -> {
                Text(ws.ftpErrorTitle, color = Es.error, fontWeight = FontWeight.SemiBold)
                Text(ws.ftpErrorBody, color = Es.textSecondary, fontSize = 13.sp)
                // The retry goes through onToggleFtp, so it passes the same safety gate as the
                // switch.
                TextButton(onClick = RetryFtpAction(vm, onToggleFtp)) { Text(s.retryNow, color = Es.gold) }
            }
            FtpServer.State.STOPPED -> Text(s.ftpStarting, color = Es.textMuted)
            FtpServer.State.LISTENING -> {
                // While creds is null nothing about the address is shown, even if the server is
                // listening.
                creds?.let { c ->
                    MonoRow(ws.host, c.host)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(Modifier.weight(1f)) { MonoRow(ws.port, c.port.toString()) }
                        Box(Modifier.weight(1f)) { MonoRow(ws.code, c.password) }
                    }
                }
                // A when used as a value must cover every SessionState, so a new state fails to
                // compile until it gets a text and colour here.
                val (text, color) = when (session) {
                    FtpServer.SessionState.WAITING -> s.ftpSessionWaiting to Es.textMuted
                    FtpServer.SessionState.CAMERA_CONNECTED -> s.ftpSessionConnected to Es.gold
                    FtpServer.SessionState.LOGGED_IN -> s.ftpSessionLoggedIn to Es.success
                    FtpServer.SessionState.WRONG_PASSWORD -> s.ftpSessionWrongCode to Es.error
                    FtpServer.SessionState.TRANSFERRING -> s.ftpSessionReceiving to Es.success
                }
                Text(text, color = color, fontSize = 14.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // For each choice, chosen compares "is VENUE_WIFI" with isVenue; with path VENUE_WIFI
            // the venue row gives true == true and the hotspot row true == false, and any other
            // path marks the hotspot row.
            listOf(false to s.ftpPathHotspot, true to s.ftpPathVenue).forEach { (isVenue, label) ->
                val chosen = (path == FtpServer.NetworkPath.VENUE_WIFI) == isVenue
                TextButton(onClick = { vm.setFtpVenueNetwork(isVenue) }) {
                    Text(
                        (if (chosen) "● " else "○ ") + label,
                        color = if (chosen) Es.gold else Es.textMuted,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/** The phone's gallery import: progress with a cancel, then what was added and each file's problem. */
@Composable
internal fun GalleryImportBar(
    vm: MainViewModel,
    s: AppStrings,
    cancelLabel: @Composable RowScope.() -> Unit = ComposableSingletonsCaptureScreen.cancelImportLabel,
) {
    val importUi by vm.galleryImport.collectAsState()
    // Zero total means no import has anything to show, so nothing is drawn.
    if (importUi.total == 0) return
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        if (importUi.importing) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.importProgress(importUi.processed, importUi.total), color = Es.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = vm::cancelGalleryImport, content = cancelLabel)
            }
            // Fraction of files done, for example 3 of 12 gives 0.25; the zero check keeps it from
            // dividing by zero.
            LinearProgressIndicator(
                progress = { if (importUi.total > 0) importUi.processed.toFloat() / importUi.total else 0f },
                modifier = Modifier.fillMaxWidth(),
                color = Es.gold,
            )
        } else {
            // Once importing stops, the bar turns into the accepted, skipped and failed counts.
            Text(s.importSummary(importUi.accepted, importUi.skipped, importUi.failed), color = Es.textPrimary, fontSize = 14.sp)
        }
        // Per-file issues are listed both during and after the import.
        importUi.details.forEach { d ->
            Text("${d.filename}: ${importIssueText(d.issue, s)}", color = Es.warning, fontSize = 12.sp)
        }
    }
}

/** The feed of photos on their way to the event, newest first as the queue keeps them. */
@Composable
internal fun FeedGrid(feed: List<CapturedPhoto>, s: AppStrings) {
    // An empty feed shows a hint instead of an empty grid.
    if (feed.isEmpty()) {
        Text(s.captureFeedEmpty, color = Es.textMuted, fontSize = 14.sp, modifier = Modifier.padding(top = 24.dp))
        return
    }
    // Adaptive fits as many columns of at least 104dp as the width allows; on a 360dp screen,
    // 328dp remains after padding, and with 6dp gaps that gives 3 columns, since 4 would need
    // 434dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(104.dp),
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keys come from each photo's id, so ids must be unique within feed, as the grid rejects
        // duplicate keys; stable keys let items keep their state when the list shifts.
        items(
            count = feed.size,
            key = { feed[it].id },
            contentType = LazyItemsContentType(LazyItemsNullContentType, feed),
            itemContent = LazyItemsContent(feed, s).content,
        )
    }
}
