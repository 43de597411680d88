/*
 * Drives two pickers, the photo picker and a folder tree, and hands their results to the view
 * model. The view model then builds the local selection or runs the folder import.
 * GalleryImportBar shows import progress, and the grid below shows only feed entries whose source
 * is GALLERY. importIssueText turns each LocalIngestIssue into one of a few shared messages.
 */
package com.calsarex.camera.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.R
import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.ui.theme.Es
import com.calsarex.camera.util.LangStore
import com.calsarex.camera.util.LocalIngestIssue

/**
 * Photos already on this phone: pick photos (the system photo picker) or a whole folder, choose
 * among them on the local selection screen, then follow the import (with a cancel and each
 * file's problem) and the uploads of this phone's photos.
 */
@Composable
fun PhoneUploadScreen(vm: MainViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Unlike the other screens, the language comes from a LangStore flow held for the life of this
    // composition.
    val store = remember { LangStore(context) }
    // Starts from the cached language so the first frame is already in the right language before
    // the store emits.
    val lang by store.lang.collectAsState(initial = LangStore.cached)
    val s = appStrings(lang)
    // The whole upload feed. It is filtered down to this phone's photos further down.
    val feed by vm.uploads.feed.collectAsState()

    // The list goes through even when the picker was dismissed, which gives an empty list.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        vm.prepareLocalSelection(context, uris)
    }
    // A null tree means the user backed out, and then nothing is imported.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        tree?.let { vm.importFolder(context, it) }
    }

    // System back and the arrow button both go to the event home.
    BackHandler { vm.backToEventHome() }
    Column(modifier.fillMaxSize().background(Es.bgBase).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow is only a glyph, so the resource string gives screen readers a name for
            // it.
            val backDescription = stringResource(R.string.cd_back)
            TextButton(
                onClick = vm::backToEventHome,
                modifier = Modifier.semantics { contentDescription = backDescription },
            ) { Text("←", color = Es.gold, fontSize = 22.sp) }
            ScreenTitle(s.phoneTitle, maxLines = 1)
        }
        Text(s.phoneBody, color = Es.textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(14.dp))
        GoldButton(s.phonePickPhotos, {
            // ImageOnly keeps videos out of the picker.
            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // A null start location lets the system choose where the folder browser opens.
        GhostButton(s.phonePickFolder, { folderPicker.launch(null) }, Modifier.fillMaxWidth())
        GalleryImportBar(vm, s, ComposableSingletonsPhoneUploadScreen.cancelImportLabel)
        // The weight gives the grid all the height left under the buttons and the import bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Only entries from the gallery source are shown, so camera uploads don't mix into
            // this list.
            FeedGrid(feed.filter { it.source == CapturedPhoto.Source.GALLERY }, s)
        }
    }
}

/** A file's import problem in words; related causes share one text. */
internal fun importIssueText(issue: LocalIngestIssue, s: AppStrings): String = when (issue) {
    // Maps each LocalIngestIssue to a message, with related causes sharing one text: a corrupt
    // file, one that changed while being read and one that failed to open all read as unreadable.
    // The when is exhaustive, so a new issue won't compile until it is mapped here.
    LocalIngestIssue.UNSUPPORTED, LocalIngestIssue.DECODE_UNSUPPORTED -> s.importIssueUnsupported
    LocalIngestIssue.CORRUPT, LocalIngestIssue.CHANGED_DURING_READ, LocalIngestIssue.OPEN_FAILED -> s.importIssueUnreadable
    LocalIngestIssue.TOO_LARGE -> s.importIssueTooLarge
    LocalIngestIssue.RAW_NO_PREVIEW, LocalIngestIssue.CONVERSION_FAILED -> s.importIssueRaw
    LocalIngestIssue.QUEUE_FAILED -> s.importIssueQueueFailed
    LocalIngestIssue.CANCELLED -> s.importIssueCancelled
}
