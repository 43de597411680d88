/*
 * Shows a full-screen picker over the image candidates in MainViewModel.LocalSelectionUi and
 * reports every tap, select-all, cancel and queue action through callbacks, never changing the
 * selection itself. LocalSelectionScreen draws a header with the selected and total counts, then a
 * spinner, an empty message, or a lazy grid of LocalCandidateTile items followed by the queue
 * button. Each tile decodes its own thumbnail off the main thread through decodeLocalThumb, which
 * returns null on any failure so the tile can offer a retry.
 */
package com.calsarex.camera.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.R
import com.calsarex.camera.ui.theme.Es
import com.calsarex.camera.util.LocalImageMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lets the user pick local images from a grid and queue the selection.
 */
@Composable
fun LocalSelectionScreen(
    modifier: Modifier,
    state: MainViewModel.LocalSelectionUi,
    onToggle: (Uri) -> Unit,
    onSelectAll: () -> Unit,
    onCancel: () -> Unit,
    onQueue: () -> Unit,
) {
    // System back calls onCancel, the same callback as the header back button, so both exits take
    // one path.
    BackHandler(onBack = onCancel)
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Es.bgBase)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The string is resolved here because stringResource is composable and the semantics
            // block below is not a composable context.
            val backDescription = stringResource(R.string.cd_back)
            TextButton(
                onClick = onCancel,
                modifier = Modifier.semantics {
                    contentDescription = backDescription
                },
            ) { Text(stringResource(R.string.local_back)) }
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.local_select_title),
                    color = Es.textPrimary,
                    fontSize = 20.sp,
                )
                // The format arguments are the selected count, then the total candidate count.
                Text(
                    stringResource(R.string.local_select_count, state.selected.size, state.candidates.size),
                    color = Es.textMuted,
                    fontSize = 12.sp,
                )
            }
            TextButton(onClick = onSelectAll) { Text(stringResource(R.string.local_select_all)) }
        }
        // While loading, only the header and spinner are shown; Column is inline, so this return
        // leaves LocalSelectionScreen and skips the grid and queue button.
        if (state.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Es.gold)
            }
            return
        }
        // With no candidates, the message fills the remaining height through weight and the queue
        // button is not drawn.
        if (state.candidates.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.local_empty), color = Es.textSecondary)
            }
            return
        }
        // Adaptive(108.dp) fits as many columns as the width allows, each at least 108 dp wide,
        // and weight(1f) leaves room for the button below.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(108.dp),
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keying by the URI string keeps each tile's remembered retry count and thumbnail
            // attached to its image when the list changes or reorders.
            items(state.candidates, key = { it.uri.toString() }) { meta ->
                LocalCandidateTile(
                    meta = meta,
                    selected = meta.uri in state.selected,
                    onToggle = { onToggle(meta.uri) },
                )
            }
        }
        // Disabled while nothing is selected, so onQueue only fires with a non-empty selection.
        GhostButton(
            text = stringResource(R.string.local_queue_selected, state.selected.size),
            onClick = onQueue,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            enabled = state.selected.isNotEmpty(),
        )
    }
}

@Composable
private fun LocalCandidateTile(meta: LocalImageMeta, selected: Boolean, onToggle: () -> Unit) {
    val context = LocalContext.current
    // The counter resets when the tile's URI changes, and each increment changes a produceState
    // key.
    var retry by remember(meta.uri) { mutableIntStateOf(0) }
    // Relaunches the decode whenever the URI or retry changes and starts from null, so the retry
    // button is also visible while a decode is still running.
    val thumbnail by produceState<ImageBitmap?>(initialValue = null, meta.uri, retry) {
        value = withContext(Dispatchers.IO) { decodeLocalThumb(context, meta.uri) }
    }
    Box(
        modifier = Modifier
            .size(112.dp)
            .background(Es.bgRaised)
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null thumbnail covers both a decode in progress and one that failed.
        if (thumbnail != null) {
            Image(
                thumbnail!!,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            val retryDescription = stringResource(R.string.cd_retry_thumbnail)
            TextButton(
                onClick = { retry += 1 },
                modifier = Modifier
                    .align(Alignment.Center)
                    .semantics {
                        contentDescription = retryDescription
                    },
            ) { Text("↻") }
        }
        // The checkbox and a tap on the tile both call onToggle; the checked state comes only from
        // the selected parameter.
        Checkbox(
            checked = selected,
            onCheckedChange = { onToggle() },
            modifier = Modifier.align(Alignment.TopEnd),
        )
        Text(
            meta.filename,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Es.bgBase.copy(alpha = 0.8f))
                .padding(3.dp),
            color = Es.textPrimary,
            fontSize = 10.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Returns a downsampled bitmap, or null when the stream cannot be opened, the decoder yields
 * nothing, or anything is thrown.
 */
private fun decodeLocalThumb(context: Context, uri: Uri): ImageBitmap? =
    try {
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                // Downsample so the longer edge ends up near 240 px
                val sample = maxOf(info.size.width, info.size.height) / 240
                // The coercion turns that 0 into 1, so small images decode at full size.
                decoder.setTargetSampleSize(sample.coerceAtLeast(1))
                decoder.isMutableRequired = false
            }
        } else {
            // Below API 28 the sample size is a fixed 8 whatever the image size, and a null stream
            // leaves the bitmap null.
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(
                    input,
                    null,
                    BitmapFactory.Options().apply { inSampleSize = 8 },
                )
            }
        }
        bitmap?.asImageBitmap()
    } catch (_: Throwable) {
        // The log omits the URI, and returning null makes the tile show its retry button.
        Log.w("LocalSelection", "thumbnail decode failed")
        null
    }
