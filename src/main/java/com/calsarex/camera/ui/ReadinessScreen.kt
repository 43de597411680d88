/*
 * Renders the event readiness check: it collects the view model's flows, samples device facts that
 * have no flow on a timer, and packs both into one ReadinessInput. Readiness turns that input into
 * rows and an overall level, which become a status chip and a card of check rows, each with a
 * detail line and, for some failing checks, a fix button. A red-row confirmation dialog guards
 * Done. A celebrate flag records whether an upload was confirmed after the screen opened, and it
 * changes the test-photo row's wording and colour.
 */
package com.calsarex.camera.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.R
import com.calsarex.camera.capture.CheckId
import com.calsarex.camera.capture.Readiness
import com.calsarex.camera.capture.ReadinessInput
import com.calsarex.camera.capture.ReadinessRow
import com.calsarex.camera.capture.ReadyLevel
import com.calsarex.camera.capture.UploadStage
import com.calsarex.camera.capture.UsbDiagnosis
import com.calsarex.camera.capture.UsbIssue
import com.calsarex.camera.ftp.FtpServer
import com.calsarex.camera.net.EventDto
import com.calsarex.camera.ptp.CameraBrowser
import com.calsarex.camera.ui.theme.Es
import com.calsarex.camera.util.LangStore
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Event-readiness check ([Readiness]). Two modes from one screen:
 *
 *  - **Wizard** ([wizard] = true) — embedded in onboarding: no back handling and
 *    no own scrolling; "Next step" hands off to the caller.
 *  - **Standalone** ([wizard] = false) — a full screen with its own background,
 *    scrolling and back handling; Done closes the screen.
 *
 * Device facts without a flow are re-sampled every [READINESS_POLL_MS].
 */
private const val READINESS_POLL_MS = 5_000L

/**
 * The caller supplies the event assignment and owns navigation: onClose serves both Done and the
 * wizard's next step, onOpenWizard handles the source, power and USB fixes, and onShowManual lists
 * the photos that need manual handling.
 */
@Composable
fun ReadinessScreen(
    modifier: Modifier = Modifier,
    vm: MainViewModel,
    dto: EventDto?,          // this device's event assignment (passed, not requested)
    wizard: Boolean = false,
    onClose: () -> Unit,
    onOpenWizard: () -> Unit,
    onShowManual: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the store is built once per composition, and seeded with LangStore.cached so
    // the first frame already has a language before the flow emits.
    val store = remember { LangStore(context) }
    val lang by store.lang
        .collectAsState(initial = LangStore.cached)
    val L = appStrings(lang)
    if (!wizard) {
        BackHandler { onClose() }
    }

    val online by vm.online.collectAsState()
    val ftpOn by vm.ftpOn.collectAsState()
    val ftpState by vm.ftp.state.collectAsState()
    val ftpCreds by vm.ftp.creds.collectAsState()
    val browserStatus by vm.browser.status.collectAsState()
    val browserLabel by vm.browser.label.collectAsState()
    val uploadStats by vm.uploads.stats.collectAsState()
    val needsManual by vm.needsManual.collectAsState()
    val feed by vm.uploads.feed.collectAsState()

    // Device facts that have no flow; refreshed by the poll loop below.
    var batteryPct by remember { mutableStateOf(100) }
    // These defaults show only until the poll loop's first pass, which runs as soon as the effect
    // starts.
    var charging by remember { mutableStateOf(false) }
    var chargingOverUsb by remember { mutableStateOf(false) }
    var batteryExempt by remember { mutableStateOf(false) }
    var notifGranted by remember {
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    // Spill figures are read synchronously here so the first frame shows real buffer usage instead
    // of waiting for the loop.
    var spillCount by remember { mutableStateOf(vm.spill.count()) }
    var spillBytes by remember { mutableStateOf(vm.spill.totalBytes()) }
    var spillCapacity by remember { mutableStateOf(vm.spill.capacityBytes()) }
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }

    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves; cancellation takes effect at the delay suspension point. Each pass refreshes
    // every fact first, then waits.
    LaunchedEffect(Unit) {
        while (true) {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            // A missing BatteryManager gives -1, which the range check below rejects.
            val pct = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
            // An out-of-range reading (property unavailable) keeps the last value.
            if (pct > -1 && pct < 101) batteryPct = pct
            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky battery
            // intent without subscribing, so nothing needs unregistering.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            // A full battery on the plug counts as charging, so a topped-up device is not reported
            // as discharging.
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
            // If the sticky intent is null, the comparison is null == USB, which is false.
            chargingOverUsb =
                intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ==
                    BatteryManager.BATTERY_PLUGGED_USB
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // Comparing with true maps a missing PowerManager to not exempt.
            batteryExempt = pm?.isIgnoringBatteryOptimizations(context.packageName) == true
            notifGranted = NotificationManagerCompat.from(context).areNotificationsEnabled()
            spillCount = vm.spill.count()
            spillBytes = vm.spill.totalBytes()
            spillCapacity = vm.spill.capacityBytes()
            // Refreshing the clock every pass keeps inputs that depend on time advancing while
            // nothing else changes.
            nowMs = System.currentTimeMillis()
            delay(READINESS_POLL_MS)
        }
    }

    // The granted flag in the callback is ignored; the real notification state is read again,
    // since it can be off even after the dialog returns.
    val notifPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ ->
        notifGranted = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    // On API 33+ ask for the runtime permission; below that open the app's
    // notification settings.
    fun requestNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // startActivity throws when no activity handles the intent, so the failure is caught and
        // logged with only the exception class name. NEW_TASK allows starting from a context that
        // is not an Activity.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.exceptionOrNull()?.let { e ->
            Log.w("ReadinessScreen", "open notification settings failed (${e.javaClass.simpleName})")
        }
    }

    // Newest receivedAt among entries that reached UPLOADED, or null when there are none; it is
    // recomputed whenever the feed changes.
    val lastConfirmed = feed.filter { it.stage == UploadStage.UPLOADED }
        .maxOfOrNull { it.receivedAt }

    // The newest confirmed upload when the screen opened; only a newer one celebrates.
    val confirmedAtOpen = remember { lastConfirmed }
    // Once set, celebrate is never cleared for the life of this composition.
    var celebrate by remember { mutableStateOf(false) }
    var showDoneDialog by remember { mutableStateOf(false) }
    // Re-runs each time lastConfirmed changes. For example, if the screen opened with 1000 and an
    // upload lands at 1500, 1500 differs from 1000 and celebrate turns on; if it opened with null,
    // the first confirmed upload celebrates.
    LaunchedEffect(lastConfirmed) {
        if (lastConfirmed != null && lastConfirmed != confirmedAtOpen) {
            celebrate = true
        }
    }

    // Arguments are positional, so their order must match ReadinessInput's parameter order. The
    // source counts as active in LOADING, READY or WORKING. The waiting backlog is buffered minus
    // in-flight, floored at 0: 5 buffered with 2 in flight gives 3. The USB flag is set when the
    // browser label contains USB in any case.
    val inputs = ReadinessInput(
        dto != null,
        dto?.isLive ?: false,
        online,
        ftpOn,
        ftpState == FtpServer.State.LISTENING,
        ftpCreds?.host,
        browserStatus == CameraBrowser.Status.LOADING ||
            browserStatus == CameraBrowser.Status.READY ||
            browserStatus == CameraBrowser.Status.WORKING,
        batteryPct,
        charging,
        spillCount,
        Int.MAX_VALUE, // no file-count limit on the spill buffer
        spillBytes,
        spillCapacity,
        notifGranted,
        (uploadStats.buffered - uploadStats.inFlight).coerceAtLeast(0),
        needsManual.size,
        lastConfirmed,
        nowMs,
        batteryExempt,
        browserLabel?.contains("USB", ignoreCase = true) == true,
        UsbDiagnosis.diagnose(vm.usbFacts(chargingOverUsb)),
    )
    // Evaluated on every recomposition. Only ACTION (red) rows count as problems, so WARN rows
    // never trigger the Done dialog.
    val rows = Readiness.evaluate(inputs)
    val problemRows = rows.filter { it.level == ReadyLevel.ACTION }
    val overall = Readiness.overall(rows)
    // The bufferUsage value is scaled by 100, rounded and clamped: 0.734 becomes 73, and anything
    // above 1.0 shows as 100.
    val bufferPct = (Readiness.bufferUsage(
        inputs.spillCount,
        inputs.spillMaxFiles,
        inputs.spillBytes,
        inputs.spillMaxBytes,
    ) * 100).roundToInt().coerceIn(0, 100)

    // Done with red rows left asks for confirmation first.
    fun onDone() {
        // With no red rows, Done closes at once; otherwise the dialog decides.
        if (problemRows.isEmpty()) {
            onClose()
            return
        }
        showDoneDialog = true
    }

    // In standalone mode verticalScroll comes before padding, so the padding sits inside the
    // scroll container and scrolls with the content.
    Column(
        modifier = if (wizard) modifier.fillMaxWidth()
        else modifier
            .fillMaxSize()
            .background(Es.bgBase)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        // Both headers carry the same Done button routed through onDone; only the title composable
        // differs, BrandHeader standalone and ScreenTitle in the wizard.
        if (!wizard) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                BrandHeader(L.readyCheck)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { onDone() }) { Text(L.readyDoneBtn) }
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ScreenTitle(L.readyCheck)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { onDone() }) {
                    Text(L.readyDoneBtn)
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // AlertDialog draws in its own window, so its place inside the Column does not affect the
        // layout. Confirm hides the dialog and closes; cancel or an outside tap only hides it.
        if (showDoneDialog) AlertDialog(
            onDismissRequest = { showDoneDialog = false },
            confirmButton = {
                TextButton(onClick = { showDoneDialog = false; onClose() }) {
                    Text(L.readyDoneBtn)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDoneDialog = false }) {
                    Text(L.cancel)
                }
            },
            title = { Text(L.readyDoneRedTitle, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(
                        L.readyDoneRedBody,
                        color = Es.textPrimary, fontSize = 14.sp, lineHeight = 20.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Lists the title of each red row so the user sees exactly what is still
                    // failing.
                    problemRows.forEach { r ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StatusDot(Es.error)
                            Spacer(Modifier.width(10.dp))
                            Text(titleFor(r.id, L), color = Es.textPrimary, fontSize = 14.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                }
            },
            containerColor = Es.bgRaised,
            titleContentColor = Es.error,
            textContentColor = Es.textSecondary,
        )

        OverallChip(overall, L)
        Spacer(Modifier.height(14.dp))

        GlassCard(Modifier.fillMaxWidth()) {
            // Source, power and USB fixes all lead back to onOpenWizard, while the notification
            // fix is handled here through requestNotifications.
            rows.forEach { row ->
                CheckRow(
                    row = row, inputs = inputs,
                    bufferPct = bufferPct,
                    confirmed = celebrate,
                    L = L,
                    onSetUpSource = onOpenWizard,
                    onShowManual = onShowManual,
                    onFixNotifications = { requestNotifications() },
                    onFixPower = onOpenWizard,
                    onFixUsb = onOpenWizard,
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        // Opens onboarding through the view model in both modes.
        GhostButton(L.obTitle, { vm.openOnboarding() }, Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))

        // The wizard's next step calls onClose directly and skips the red-row confirmation; the
        // standalone Done button goes through onDone.
        if (wizard) {
            GoldButton(L.nextStep, onClose, Modifier.fillMaxWidth())
        } else {
            GhostButton(L.doneBtn, { onDone() }, Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Maps one evaluated row to its detail text, detail colour and optional fix action, then lays out
 * a status dot beside the title, detail and fix pill.
 */
@Composable
private fun CheckRow(
    row: ReadinessRow, inputs: ReadinessInput, bufferPct: Int,
    confirmed: Boolean,
    L: AppStrings,
    onSetUpSource: () -> Unit,
    onShowManual: () -> Unit,
    onFixNotifications: () -> Unit, onFixPower: () -> Unit, onFixUsb: () -> Unit,
) {
    val level = row.level
    val title = titleFor(row.id, L)
    val detail = when (row.id) {
        CheckId.EVENT -> when (level) {
            ReadyLevel.OK -> L.readyEventOk
            ReadyLevel.WARN -> L.readyEventNotLive
            ReadyLevel.ACTION -> L.readyEventNone
        }
        // Any level other than OK, WARN or ACTION alike, reads as offline.
        CheckId.INTERNET -> if (level == ReadyLevel.OK) L.readyInternetOk
            else L.readyInternetOffline
        CheckId.SOURCE -> when (level) {
            ReadyLevel.OK -> L.readySourceOk
            ReadyLevel.WARN -> L.readySourceNone
            ReadyLevel.ACTION -> L.readySourceFtpError
        }
        CheckId.BATTERY -> when (level) {
            ReadyLevel.OK -> L.readyBatteryOk(inputs.batteryPct, inputs.charging)
            // Low and critical battery append the power_event_kit string on a new line.
            ReadyLevel.WARN ->
                L.readyBatteryLow(inputs.batteryPct) + "\n" + stringResource(R.string.power_event_kit)
            ReadyLevel.ACTION ->
                L.readyBatteryCritical(inputs.batteryPct) + "\n" + stringResource(R.string.power_event_kit)
        }
        CheckId.BUFFER -> when (level) {
            ReadyLevel.OK -> L.readyBufferOk(bufferPct)
            ReadyLevel.WARN -> L.readyBufferFilling(bufferPct)
            ReadyLevel.ACTION -> L.readyBufferFull(bufferPct)
        }
        CheckId.NOTIFICATIONS -> if (level == ReadyLevel.OK) L.readyNotifOk else L.readyNotifOff
        CheckId.POWER_PROTECTION -> if (level == ReadyLevel.OK) L.obBatteryOk else L.obBatteryOff
        // The USB detail depends on the diagnosed issue carried in the input, not on the row
        // level.
        CheckId.USB_OTG -> when (inputs.usbIssue) {
            UsbIssue.READY -> L.obUsbResultReady
            UsbIssue.NO_HOST_HARDWARE -> L.obUsbResultNoHost
            UsbIssue.LIKELY_CHARGE_ONLY_OR_OTG_OFF -> L.obUsbResultChargeOnly
            UsbIssue.NOTHING_DETECTED -> L.obUsbResultNothing
            UsbIssue.WRONG_CAMERA_MODE -> L.obUsbResultWrongMode
            UsbIssue.PERMISSION_DENIED -> L.obUsbResultPermission
            UsbIssue.CLAIM_FAILED -> L.obUsbResultClaimFailed
        }
        CheckId.BACKLOG -> if (level == ReadyLevel.OK) L.readyBacklogOk
            else L.readyBacklogWaiting(inputs.waitingBacklog)
        CheckId.NEEDS_MANUAL -> if (level == ReadyLevel.OK) L.readyManualOk
            else L.readyManualNeeds(inputs.needsManualCount)
        // The confirmed wording needs both the celebrate flag and an OK level; a confirmed but
        // non-OK row still shows the take-a-photo prompt.
        CheckId.TEST_PHOTO ->
            if (confirmed && level == ReadyLevel.OK) L.readyTestConfirmed
            else if (level == ReadyLevel.OK) L.readyTestOk else L.readyTestTake
    }
    // Order matters: the celebrated test photo turns green before the general OK rule applies, and
    // other OK rows stay muted. Non-OK rows take the colour of their level.
    val detailColor = when {
        row.id == CheckId.TEST_PHOTO && confirmed && level == ReadyLevel.OK -> Es.success
        level == ReadyLevel.OK -> Es.textSecondary
        else -> levelColor(level)
    }
    // Only rows that are not OK offer a fix.
    val action: Pair<String, () -> Unit>? = if (level == ReadyLevel.OK) null else when (row.id) {
        // EVENT, INTERNET, BATTERY, BUFFER, BACKLOG and TEST_PHOTO fall to the else branch and get
        // no fix button even when failing.
        CheckId.SOURCE -> L.readySourceSetUp to onSetUpSource
        CheckId.NOTIFICATIONS -> L.readyNotifAllow to onFixNotifications
        CheckId.POWER_PROTECTION -> L.obNotifOpenSettings to onFixPower
        CheckId.USB_OTG -> L.obUsbOpenSettings to onFixUsb
        CheckId.NEEDS_MANUAL -> L.readyManualShow to onShowManual
        else -> null
    }
    Row {
        // The top padding moves the 12 dp dot down beside the title line instead of the row's top
        // edge.
        Box(modifier = Modifier.padding(top = 4.dp)) {
            StatusDot(levelColor(level))
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Es.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(
                detail,
                color = detailColor,
                fontSize = 13.sp, lineHeight = 18.sp,
            )
            if (action != null) {
                Spacer(Modifier.height(6.dp))
                ActionPill(action.first, action.second)
            }
        }
    }
}

/**
 * The whole chip is tinted with the level colour at 16% alpha, and its text uses the full colour.
 */
@Composable
private fun OverallChip(level: ReadyLevel, L: AppStrings) {
    val (text, color) = when (level) {
        ReadyLevel.OK -> L.readyChipReady to Es.success
        ReadyLevel.WARN -> L.readyChipNearly to Es.warning
        ReadyLevel.ACTION -> L.readyChipAction to Es.error
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.16f))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(color)
            Spacer(Modifier.width(10.dp))
            Text(text, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun StatusDot(color: Color) {
    Box(
        modifier = Modifier
            .size(12.dp)
            .clip(CircleShape)
            .background(color)
            // Decorative only; the title and detail text carry the status.
            .clearAndSetSemantics { },
    )
}

@Composable
private fun ActionPill(text: String, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the fill and touch feedback follow the
    // rounded shape; the 48 dp minimum height keeps the pill a usable touch target.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Es.bgRaised)
            .clickable { onClick() }
            .heightIn(min = 48.dp)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Es.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shared by row dots and failing detail text, so each level keeps one colour on the whole screen.
 */
private fun levelColor(level: ReadyLevel): Color = when (level) {
    ReadyLevel.OK -> Es.success
    ReadyLevel.WARN -> Es.warning
    ReadyLevel.ACTION -> Es.error
}

/**
 * Used by both the rows and the Done dialog, so both show the same titles; the power and USB
 * checks reuse the onboarding titles.
 */
private fun titleFor(id: CheckId, L: AppStrings): String = when (id) {
    CheckId.EVENT -> L.readyEventTitle
    CheckId.INTERNET -> L.readyInternetTitle
    CheckId.SOURCE -> L.readySourceTitle
    CheckId.BATTERY -> L.readyBatteryTitle
    CheckId.BUFFER -> L.readyBufferTitle
    CheckId.NOTIFICATIONS -> L.readyNotifTitle
    CheckId.POWER_PROTECTION -> L.obBatteryTitle
    CheckId.USB_OTG -> L.obUsbTitle
    CheckId.BACKLOG -> L.readyBacklogTitle
    CheckId.NEEDS_MANUAL -> L.readyManualTitle
    CheckId.TEST_PHOTO -> L.readyTestTitle
}
