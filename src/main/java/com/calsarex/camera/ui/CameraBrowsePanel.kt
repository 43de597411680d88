/*
 * Shows a connected camera's card by collecting the browser's flows (status, label, photos,
 * progress, message, hint code, pending reconnect count) as Compose state, alongside UI-only state
 * for the selection, the previewed photo and downloads waiting on storage permission. Each time
 * status reaches READY, the selection is pruned against the current handles, using a snapshot
 * taken when refresh was pressed. CameraPhotoGrid receives these state holders and adds lazy
 * thumbnail requests and drag selection with edge auto-scroll. Below the grid, save and upload act
 * on the selected handles, and the status picks which dialog, if any, is shown.
 */
package com.calsarex.camera.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ptp.CameraBrowser
import com.calsarex.camera.ui.theme.Es
import kotlinx.coroutines.delay

/**
 * The connected camera's card: status (a long press shares the camera log), progress with a
 * cancel, the photo grid (tap previews, long press selects, long press and drag selects a run),
 * and the selection's upload and save actions. Connect errors, a lost camera and card additions
 * after a reconnect are asked about in dialogs.
 */
@Composable
internal fun CameraBrowsePanel(vm: MainViewModel, s: AppStrings) {
    val context = LocalContext.current
    val status by vm.browser.status.collectAsState()
    val label by vm.browser.label.collectAsState()
    // photos is also kept as a State, not only as its value, so the grid's snapshotFlow and
    // pointer handler can read the latest list instead of the one captured when they started.
    val photosState = vm.browser.photos.collectAsState()
    val photos = photosState.value
    val progress by vm.browser.progress.collectAsState()
    val message by vm.browser.message.collectAsState()
    val messageCode by vm.browser.messageCode.collectAsState()
    val pendingReconnect by vm.browser.pendingReconnectCount.collectAsState()

    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val preview = remember { mutableStateOf<CameraBrowser.Photo?>(null) }
    val pendingDownload = remember { mutableStateOf<CameraBrowser.Photo?>(null) }
    val pendingSet = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // After the permission answer, the photos waiting on it are the batch in pendingSet plus the
    // single pendingDownload; for example, {4, 7} and a pending photo with handle 9 give {4, 7,
    // 9}. Both are cleared whether or not permission was granted, so a denial drops the request
    // instead of keeping it.
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val handles = pendingSet.value + setOfNotNull(pendingDownload.value?.handle)
        pendingSet.value = emptySet()
        pendingDownload.value = null
        if (granted && handles.isNotEmpty()) vm.downloadSelected(handles)
    }

    // A refresh keeps only the selected photos that are new on the card; the first listing keeps
    // every selected photo still there.
    val preRefresh = remember { mutableStateOf<Set<Long>?>(null) }
    var listed by remember { mutableStateOf(false) }
    // Keyed on status only, so it runs once per status change and does nothing unless the new
    // status is READY; photos is the list from the composition in which status changed. prune's
    // last argument is true only on the first READY seen by this panel, and preRefresh is cleared
    // so a later READY without a refresh prunes against an empty snapshot.
    LaunchedEffect(status) {
        if (status != CameraBrowser.Status.READY) return@LaunchedEffect
        val current = photos.mapTo(HashSet()) { it.handle }
        selected.value = SelectionRefreshPolicy.prune(selected.value, current, preRefresh.value.orEmpty(), !listed)
        listed = true
        preRefresh.value = null
    }

    // busy disables saving and blocks uploading while the browser is loading or working.
    val busy = status == CameraBrowser.Status.WORKING || status == CameraBrowser.Status.LOADING
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().pointerInput(Unit) { CameraBrowseTapGesture(context) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (status == CameraBrowser.Status.CONNECTING) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Es.gold, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(label.orEmpty(), color = Es.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                Text(
                    if (status == CameraBrowser.Status.CONNECTING) s.cameraConnecting else s.cameraPhotoCount(photos.size),
                    color = Es.textMuted,
                    fontSize = 12.sp,
                )
            }
            // The current handles are stored in preRefresh before refreshing, so the READY effect
            // can tell which photos the refresh added.
            TextButton(
                onClick = { preRefresh.value = photos.mapTo(HashSet()) { it.handle }; vm.refreshBrowser() },
                enabled = status == CameraBrowser.Status.READY,
                modifier = Modifier.semantics { contentDescription = s.cameraRefresh },
            ) { Text("↻", color = Es.gold, fontSize = 20.sp) }
            TextButton(onClick = vm::closeBrowser) { Text(s.close, color = Es.textMuted) }
        }
        // progress is a (done, total) pair; this block shows only while total is positive, and
        // cancel only while the status is WORKING.
        if (progress.second > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.cameraProgress(progress.first, progress.second), color = Es.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                if (status == CameraBrowser.Status.WORKING) {
                    TextButton(onClick = vm.browser::cancelWork, content = ComposableSingletonsCaptureScreen.cancelImportLabel)
                }
            }
            LinearProgressIndicator(
                // Read when drawn, the total may be back at 0 once the work ended.
                progress = { if (progress.second > 0) progress.first.toFloat() / progress.second else 0f },
                modifier = Modifier.fillMaxWidth(),
                color = Es.gold,
            )
        }
        message?.let { m ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(m, color = Es.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = vm::clearBrowserMessage) { Text("×", color = Es.textMuted) }
            }
        }
        // Weight 1 gives the grid all the height left between the header and the action row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            CameraPhotoGrid(vm, s, photosState, selected, preview, pendingDownload, storagePermission, status)
        }
        if (photos.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Select all skips photos whose auto flag is set and replaces any existing
                // selection instead of adding to it.
                TextButton(onClick = {
                    selected.value = photos.filter { !it.auto }.mapTo(LinkedHashSet()) { it.handle }
                }) { Text(s.cameraSelectAll, color = Es.gold, fontSize = 13.sp) }
                Spacer(Modifier.weight(1f))
                val count = selected.value.size
                // pendingSet and the launcher are passed along; the launcher callback above reads
                // pendingSet when the permission answer arrives.
                TextButton(
                    onClick = { downloadWithPermission(context, storagePermission, vm, pendingSet, selected.value) },
                    enabled = count > 0 && !busy,
                ) { Text(s.cameraSaveSelected(count), fontSize = 13.sp) }
                // The count and busy check sits inside the click handler; upload then clears the
                // selection, while save keeps it.
                GoldButton(s.cameraUploadSelected(count), {
                    if (count > 0 && !busy) {
                        vm.uploadSelected(selected.value)
                        selected.value = emptySet()
                    }
                }, Modifier)
            }
        }
    }

    // The overlay is drawn over the panel whenever preview holds a photo, and it receives the
    // state itself along with the photo.
    preview.value?.let { CameraBrowsePreviewOverlay(preview, it, s) }

    // ERROR and DISCONNECTED each have their own dialog; in any other status the reconnect
    // question appears only while pendingReconnect is positive, so it never stacks on top of those
    // two.
    when (status) {
        // Dismissing closes the browser; the text prefers the worded connect hint, then the
        // browser's message, then the generic body.
        CameraBrowser.Status.ERROR -> AlertDialog(
            onDismissRequest = vm::closeBrowser,
            confirmButton = { TextButton(onClick = vm::retryBrowse, content = CameraConnectErrorTryAgain(s).content) },
            dismissButton = { TextButton(onClick = vm::closeBrowser, content = CameraConnectErrorClose(s).content) },
            title = { Text(s.cameraConnectErrorTitle, fontWeight = FontWeight.Bold) },
            text = { Text(connectHintText(messageCode, s) ?: message ?: s.cameraConnectErrorBody, color = Es.textSecondary) },
            containerColor = Es.bgRaised,
        )
        // onDismissRequest does nothing, so this dialog stays until reconnect or close is pressed.
        CameraBrowser.Status.DISCONNECTED -> AlertDialog(
            onDismissRequest = { },
            confirmButton = { TextButton(onClick = vm::retryBrowse, content = CameraDisconnectedReconnect(s).content) },
            dismissButton = { TextButton(onClick = vm::closeBrowser, content = CameraDisconnectedClose(s).content) },
            title = { Text(s.cameraDisconnectedTitle, fontWeight = FontWeight.Bold) },
            text = { message?.let { Text(it, color = Es.textSecondary) } },
            containerColor = Es.bgRaised,
        )
        else -> if (pendingReconnect > 0) AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = vm.browser::confirmReconnectImports) { Text(s.cameraReconnectUpload, color = Es.gold) }
            },
            dismissButton = {
                TextButton(onClick = vm.browser::declineReconnectImports) { Text(s.cameraReconnectSkip, color = Es.textMuted) }
            },
            title = { Text(s.cameraReconnectTitle, fontWeight = FontWeight.Bold) },
            text = { Text(s.cameraReconnectBody(pendingReconnect), color = Es.textSecondary) },
            containerColor = Es.bgRaised,
        )
    }
}

/**
 * Lays out the photo grid and wires thumbnail loading and drag selection; the long-running effects
 * and the pointer handler read photos through photosState so they see list updates without
 * restarting.
 */
@Composable
private fun CameraPhotoGrid(
    vm: MainViewModel,
    s: AppStrings,
    photosState: State<List<CameraBrowser.Photo>>,
    selected: MutableState<Set<Long>>,
    preview: MutableState<CameraBrowser.Photo?>,
    pendingDownload: MutableState<CameraBrowser.Photo?>,
    storagePermission: ManagedActivityResultLauncher<String, Boolean>,
    status: CameraBrowser.Status,
) {
    val context = LocalContext.current
    val photos = photosState.value
    val gridState = rememberLazyGridState()
    // Shared between the drag handler and the auto-scroll loop: the last pointer position, the
    // anchor index and the pre-drag selection that extendTo combines with the index under the
    // pointer, whether a drag-select is active, and the scroll amount per step, which is 0 when no
    // scrolling is wanted.
    val pointer = remember { mutableStateOf(Offset.Zero) }
    val dragAnchor = remember { mutableStateOf<Int?>(null) }
    val baseSelection = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val dragSelect = remember { mutableStateOf(false) }
    val autoScroll = remember { mutableFloatStateOf(0f) }
    // Rows without a thumbnail ask for one once they scroll into view.
    LaunchedEffect(gridState) {
        // snapshotFlow emits again only when the set of visible photos lacking a thumbnail
        // changes; indexes beyond the list are dropped by getOrNull. A photo still without its
        // thumbnail is requested again on each such emission.
        snapshotFlow {
            gridState.layoutInfo.visibleItemsInfo.mapNotNull { photosState.value.getOrNull(it.index) }
                .filter { it.thumb == null }
        }.collect { missing -> missing.forEach { CameraBrowseRequestThumbnailAction(vm, it)() } }
    }
    // While a drag rests near an edge the grid scrolls, and the run follows the finger.
    LaunchedEffect(autoScroll.floatValue) {
        // The effect restarts whenever the scroll amount changes; the loop ends once that amount
        // is 0 or the drag ends, and about every 16 ms it scrolls by that many pixels and extends
        // the run to the item now under the pointer.
        while (autoScroll.floatValue != 0f && dragSelect.value) {
            gridState.scrollBy(autoScroll.floatValue)
            extendTo(photosState, dragAnchor, baseSelection, selected, itemIndexAt(gridState, pointer.value))
            delay(16)
        }
    }
    // The item content is built once per composition from the current list and status flags, and
    // the grid calls it for each index.
    val content = CameraBrowseItemContent(
        photos, s, selected, vm,
        working = status == CameraBrowser.Status.WORKING,
        loading = status == CameraBrowser.Status.LOADING,
        disconnected = status == CameraBrowser.Status.DISCONNECTED,
        browseContext = context,
        storagePermission = storagePermission,
        previewState = preview,
        pendingDownloadState = pendingDownload,
    )
    // Adaptive(96.dp) fits as many columns of at least 96 dp as the width allows; for example, a
    // 320 dp grid with 4 dp gaps gets (320 + 4) / (96 + 4) = 3 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(96.dp),
        state = gridState,
        modifier = Modifier.fillMaxSize().pointerInput(Unit) {
            // pointerInput(Unit) never restarts, so the handler is given State holders and its own
            // scope instead of plain values.
            CameraBrowseDragSelect(
                gridState, selected, pointer, dragAnchor, baseSelection, dragSelect,
                photosState, selected, autoScroll, this,
            )
        },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keys are photo handles, so items and scroll position follow a photo when the list
        // shifts; contentType separates items by their auto flag for composition reuse.
        items(
            count = photos.size,
            key = CameraBrowseItemKey({ it.handle }, photos),
            contentType = CameraBrowseItemContentType({ it.auto }, photos),
        ) { i -> content(this, i) }
    }
}

/** The connect failure's hint in words, for the hint codes the camera connection reports. */
private fun connectHintText(code: Any?, s: AppStrings): String? = when (code?.toString()) {
    "usb_host_unsupported" -> s.obUsbResultNoHost
    "usb_wrong_mode" -> s.obUsbResultWrongMode
    "usb_permission" -> s.obUsbResultPermission
    else -> null
}
