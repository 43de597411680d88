/*
 * Draws the selected event's home from many view-model flows: the event, the upload stats and
 * activity, the connectivity, the FTP switch, the camera browser status, the update state and the
 * queue's flags. The camera and upload flags are folded into one pipeline state, and its problem
 * taps go back to the view model as retries. Below the screen, an if-else chain shows at most one
 * dialog at a time: the leave prompt first, then the inactive event, then sign-in, then photos
 * needing a hand. Closing one dialog lets the next pending one appear on the following
 * recomposition.
 */
package com.calsarex.camera.ui

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.net.AppUpdateState
import com.calsarex.camera.net.UpdateNudge
import com.calsarex.camera.ptp.CameraBrowser
import com.calsarex.camera.ui.theme.Es
import com.calsarex.camera.util.LangStore
import kotlinx.coroutines.launch

/**
 * Home of the selected event: where photos go, whether they flow, what happened lately, and the
 * ways on (send photos, gallery, help, end session). Also hosts the update nudge
 * and the dialogs the upload queue raises: event no longer active, sign-in needed, photos that
 * need a hand.
 */
@Composable
fun EventHomeScreen(
    vm: MainViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lang = currentLang()
    val s = appStrings(lang)
    // The scope belongs to this composition, so a language save started here is cancelled if the
    // screen leaves.
    val scope = rememberCoroutineScope()

    val event by vm.selected.collectAsState()
    val leavePrompt by vm.leavePrompt.collectAsState()
    val stats by vm.uploads.stats.collectAsState()
    val activity by vm.uploads.activity.collectAsState()
    val online by vm.online.collectAsState()
    val ftpOn by vm.ftpOn.collectAsState()
    val browserStatus by vm.browser.status.collectAsState()
    val update by vm.updates.state.collectAsState()
    val updateDismissed by vm.optionalUpdateDismissed.collectAsState()
    val inactive by vm.eventInactive.collectAsState()
    val authRequired by vm.authRequired.collectAsState()
    val needsManual by vm.needsManual.collectAsState()
    // Only remembered in this composition, so a Later on the sign-in dialog lasts until the screen
    // leaves and is not saved.
    var authLater by remember { mutableStateOf(false) }

    // Back asks before leaving the event, the same as the End session button.
    BackHandler(onBack = vm::confirmLeaveEvent)
    // The back handler is registered before this return, so back still asks to leave while no
    // event is selected; nothing else, not even a dialog, is drawn then.
    val dto = event ?: return

    ScreenColumn(modifier) {
        PathHeader(dto, s, onHelp = vm::openHelp, onLeave = vm::confirmLeaveEvent)
        Spacer(Modifier.height(8.dp))
        // A LangStore is made on each tap, and the language is saved off the main path in the
        // screen's scope.
        LanguageToggle(lang, { code -> scope.launch { applyLang(LangStore(context), code) } })
        Spacer(Modifier.height(12.dp))

        val available = update as? AppUpdateState.Available
        // A required update always shows. An optional one shows only when UpdateNudge allows it,
        // given the dismissed flag and no snooze in force.
        if (available != null && (available.required || UpdateNudge.show(update, updateDismissed, snoozedNow = false))) {
            UpdateBanner(available, s, onLater = vm::dismissOptionalUpdate)
            Spacer(Modifier.height(12.dp))
        }

        // READY, LOADING and WORKING count as linked, and the FTP switch alone also counts as
        // connected. E.g. LOADING is both connected and busy, DISCONNECTED or ERROR are lost, and
        // any other status is none of these.
        val cameraLinked = browserStatus == CameraBrowser.Status.READY ||
            browserStatus == CameraBrowser.Status.LOADING || browserStatus == CameraBrowser.Status.WORKING
        PipelineStatus(
            pipelineStateOf(
                cameraConnected = cameraLinked || ftpOn,
                cameraLost = browserStatus == CameraBrowser.Status.DISCONNECTED || browserStatus == CameraBrowser.Status.ERROR,
                cameraBusy = browserStatus == CameraBrowser.Status.LOADING || browserStatus == CameraBrowser.Status.WORKING,
                online = online,
                uploading = stats.inFlight > 0,
                uploadPending = stats.stillToSend > 0,
            ),
            s,
            onProblemClick = { problem ->
                when (problem) {
                    // Each problem has its own retry: a lost camera retries browsing, and no
                    // internet retries the uploads.
                    PipelineProblem.CAMERA_LOST -> vm.retryBrowse()
                    PipelineProblem.NO_INTERNET -> vm.retryUploads()
                }
            },
        )
        Spacer(Modifier.height(16.dp))

        // The whole card takes the tap, not just its text, and opens the send chooser.
        GlassCard(Modifier.fillMaxWidth().clickable { vm.openSendChooser() }) {
            BigSecondaryActionContent("📤", s.sendPhotos, s.sendPhotosBody)()
        }
        LabelledAction("🖼", s.openGallery, onClick = OpenEventGalleryAction(vm))
        Spacer(Modifier.height(8.dp))

        Text(s.activityTitle, color = Es.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            ActivitySectionContent(activity, s)()
        }
    }

    // The leave prompt outranks the queue dialogs, so ending a session is never hidden behind one.
    if (leavePrompt) {
        EndSessionDialog(s, stats.stillToSend, onConfirm = vm::endSession, onDismiss = vm::dismissLeavePrompt)
    } else if (inactive.isNotEmpty()) {
        // Pausing stops capture for an event that no longer takes photos; either answer clears the
        // queue's flag.
        QueueDialog(
            title = s.inactiveEventTitle,
            body = s.inactiveEventBody(inactive.size),
            confirm = s.inactiveEventPause to { vm.pauseForInactiveEvent(); vm.acknowledgeInactiveEvent() },
            dismiss = s.close to vm::acknowledgeInactiveEvent,
        )
    } else if (authRequired && !authLater) {
        // Later only hides the dialog on this screen; authRequired stays set, so the dialog
        // returns once the screen is composed again.
        QueueDialog(
            title = s.authRequiredTitle,
            body = s.authRequiredBody,
            confirm = s.authRequiredSignIn to vm::reauthenticateForUploads,
            dismiss = s.later to { authLater = true },
        )
    } else if (needsManual.isNotEmpty()) {
        // The body lists the first five photos, each with its reason after a dash when there is
        // one; e.g. a photo with a null reason shows just its filename.
        QueueDialog(
            title = s.needsManualTitle(needsManual.size),
            body = needsManual.take(5).joinToString("\n") { r -> r.filename + (r.reason?.let { " — $it" } ?: "") },
            confirm = s.retryNow to vm::retryUploads,
            dismiss = s.needsManualDismiss to vm::dismissNeedsManual,
        )
    }
}

/**
 * The update nudge: an optional update can be put off; a required one can't, because the server
 * no longer takes uploads from this version.
 */
@Composable
private fun UpdateBanner(
    update: AppUpdateState.Available,
    s: AppStrings,
    onLater: () -> Unit,
) {
    val context = LocalContext.current
    // Red marks a required update and gold an optional one; the same tint colours the Update
    // button.
    val tint = if (update.required) Es.error else Es.gold
    Column(
        Modifier
            .fillMaxWidth()
            .background(tint.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Text(
            if (update.required) s.updateRequired(update.release.latestVersionName)
            else s.updateAvailable(update.release.latestVersionName),
            color = if (update.required) Es.error else Es.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 20.sp,
        )
        Row {
            // A failure to open the download link, such as no app taking it, is caught and logged
            // with only the exception's class name, and the banner stays.
            TextButton(onClick = {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.release.downloadUrl))) }
                    .onFailure { Log.w(TAG, "no app opens the update link (${it.javaClass.simpleName})") }
            }) { Text(s.updateNow, color = tint, fontWeight = FontWeight.Bold) }
            // Only an optional update can be put off; a required one shows the Update button
            // alone.
            if (!update.required) TextButton(onClick = onLater) { Text(s.later, color = Es.textMuted) }
        }
    }
}

/** A two-answer dialog for a state of the upload queue. */
@Composable
private fun QueueDialog(
    title: String,
    body: String,
    confirm: Pair<String, () -> Unit>,
    dismiss: Pair<String, () -> Unit>,
) {
    // Tapping outside or pressing back runs the dismiss answer, so for the inactive event it
    // acknowledges, and for sign-in it counts as Later.
    AlertDialog(
        onDismissRequest = dismiss.second,
        confirmButton = { TextButton(onClick = confirm.second) { Text(confirm.first, color = Es.gold, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = dismiss.second) { Text(dismiss.first, color = Es.textMuted) } },
        title = { Text(title, color = Es.textPrimary, fontWeight = FontWeight.Bold) },
        text = { Text(body, color = Es.textSecondary, fontSize = 15.sp, lineHeight = 21.sp) },
        containerColor = Es.bgRaised,
    )
}

/**
 * The log tag for the update link's failure.
 */
private const val TAG = "EventHomeScreen"
