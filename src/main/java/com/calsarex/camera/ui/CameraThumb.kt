package com.calsarex.camera.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ptp.CameraBrowser
import com.calsarex.camera.ui.theme.Es

/**
 * One photo on the camera's card. A tap previews it, a long press (not on just-shot auto rows)
 * selects it; its corner buttons send it to the event ([onUpload]) or save it to the phone.
 */
@Composable
fun CameraThumb(
    photo: CameraBrowser.Photo,
    strings: AppStrings,
    selected: Boolean,
    onToggle: () -> Unit,
    onPreview: () -> Unit,
    onUpload: () -> Unit,
    onDownload: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(Es.bgRaised)
            .then(if (selected) Modifier.border(3.dp, Es.gold, RoundedCornerShape(8.dp)) else Modifier)
            .semantics {
                contentDescription = photo.filename
                this.selected = selected
            }
            .pointerInput(photo.handle) { cameraThumbTapGestures(photo, onToggle, onPreview) },
    ) {
        val thumb = photo.thumb
        if (thumb != null) {
            Image(thumb, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(
                if (photo.isRaw) "RAW" else photo.filename,
                color = Es.textSecondary,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center).padding(4.dp),
            )
        }
        if (photo.auto) {
            Text(
                strings.cameraNewShot,
                color = Es.bgSurface,
                fontSize = 10.sp,
                modifier = Modifier.align(Alignment.TopStart).background(Es.violet).padding(horizontal = 4.dp),
            )
        } else {
            Box(
                Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp).clip(CircleShape)
                    .background(if (selected) Es.gold else Es.bgBase.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center,
            ) { if (selected) Text("✓", color = Es.bgSurface, fontSize = 11.sp) }
            CornerAction("⤒", strings.cameraUploadSelected(1), onUpload, Modifier.align(Alignment.BottomStart))
            CornerAction("⤓", strings.cameraSaveToPhone, onDownload, Modifier.align(Alignment.BottomEnd))
        }
    }
}

@Composable
private fun CornerAction(glyph: String, description: String, onClick: () -> Unit, modifier: Modifier) {
    Text(
        glyph,
        color = Es.gold,
        fontSize = 18.sp,
        modifier = modifier
            .clip(CircleShape)
            .background(Es.bgBase.copy(alpha = 0.8f))
            .clickable(onClick = onClick)
            .semantics { contentDescription = description }
            .padding(horizontal = 6.dp),
    )
}

/** Saving to the shared gallery needs the storage permission only up to Android 9. */
private fun needsStoragePermission(context: Context): Boolean =
    Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED

/**
 * Saves one photo to the phone, unless the browser is busy. Without the storage permission the
 * photo is parked ([onNeedPermission]) and the permission asked; its answer saves it.
 */
internal fun download(
    busy: Boolean,
    photo: CameraBrowser.Photo,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    onNeedPermission: () -> Unit,
    onCommit: (Set<Long>) -> Unit,
) {
    if (busy) return
    if (needsStoragePermission(context)) {
        onNeedPermission()
        launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return
    }
    onCommit(setOf(photo.handle))
}

/** Saves the given photos to the phone, asking for the storage permission first where needed. */
internal fun downloadWithPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    vm: MainViewModel,
    pending: MutableState<Set<Long>>,
    handles: Set<Long>,
) {
    if (handles.isEmpty()) return
    if (needsStoragePermission(context)) {
        pending.value = handles
        launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return
    }
    vm.downloadSelected(handles)
}

/** Index of the grid item under [position], or null over a gap or outside the items shown. */
internal fun itemIndexAt(gridState: LazyGridState, position: Offset): Int? =
    gridState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
        position.x >= item.offset.x && position.x < item.offset.x + item.size.width &&
            position.y >= item.offset.y && position.y < item.offset.y + item.size.height
    }?.index

/**
 * Drag selection: the selection at drag start plus every card photo between the anchor and
 * [index]. Auto rows are never selected; a null index (a gap) keeps the selection as it is.
 */
internal fun extendTo(
    photosState: State<List<CameraBrowser.Photo>>,
    anchor: State<Int?>,
    base: State<Set<Long>>,
    selected: MutableState<Set<Long>>,
    index: Int?,
) {
    val from = anchor.value ?: return
    val to = index ?: return
    val photos = photosState.value
    val range = minOf(from, to)..maxOf(from, to)
    selected.value = base.value + range.mapNotNull { photos.getOrNull(it) }.filter { !it.auto }.map { it.handle }
}
