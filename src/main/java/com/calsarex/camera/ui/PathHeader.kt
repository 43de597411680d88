/*
 * Renders the capture screen's header, a tappable labelled action cell and the end-session
 * confirmation dialog, all drawn as Compose UI with text taken from the passed AppStrings. None of
 * these functions holds state: every tap is forwarded to a callback supplied by the caller. The
 * caller therefore decides what each action does and when the dialog is shown. The dialog's
 * wording and button colour depend only on the pending-photo count it receives.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.net.EventDto
import com.calsarex.camera.ui.theme.Es

/** End-session confirmation dialog, worded by how much is still pending. */
@Composable
fun EndSessionDialog(
    s: AppStrings,
    pendingPhotos: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside the dialog or pressing back calls the same onDismiss as the stay button. The
    // body text is chosen by count: for example, 3 pending photos gives s.endSessionPending(3),
    // while 0 gives s.endSessionBody.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // Warning colour while photos are still pending.
                Text(
                    s.endSessionConfirm,
                    color = if (pendingPhotos > 0) Es.warning else Es.gold,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(s.stay, color = Es.textMuted) }
        },
        title = { Text(s.endSessionTitle, color = Es.textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Text(
                text = if (pendingPhotos > 0) s.endSessionPending(pendingPhotos) else s.endSessionBody,
                color = Es.textSecondary,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
        },
        containerColor = Es.bgRaised,
    )
}

/** A labelled action: emoji glyph + a word, in a raised cell. */
@Composable
fun LabelledAction(
    emoji: String,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The first 12dp padding sits outside the raised background and
    // the click area, so it acts as a margin. The 52dp minimum height and the 14dp inset apply
    // inside the tappable area.
    Box(
        modifier = modifier
            .padding(12.dp)
            .background(Es.bgRaised)
            .clickable { onClick() }
            .heightIn(min = 52.dp)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The centred Box places the emoji-and-label row in the middle of the cell as one unit.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Decorative — the word beside it carries the meaning.
            Text(emoji, modifier = Modifier.clearAndSetSemantics {}, fontSize = 18.sp)
            Spacer(Modifier.width(10.dp))
            // With maxLines = 1, a long label is cut off rather than wrapping, so the cell does
            // not grow taller.
            Text(
                label,
                color = Es.gold,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Header showing the event being uploaded to, with the help and end-session
 * actions stacked beside it as quiet text buttons.
 */
@Composable
fun PathHeader(
    event: EventDto,
    s: AppStrings,
    onHelp: () -> Unit,
    onLeave: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight lets the title column take only the width left after the button column is
            // measured. A long event name is therefore cut short instead of pushing the buttons
            // off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(s.uploadingTo, color = Es.textMuted, fontSize = 12.sp)
                // A blank or whitespace-only name such as "  " shows s.liveEventFallback instead.
                ScreenTitle(event.name.ifBlank { s.liveEventFallback }, maxLines = 1)
            }
            // Without a weight, this column is measured at its natural width before the title
            // column gets the remaining space.
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // The narrower 8dp horizontal padding overrides the button's default and keeps the
                // right-hand column slim.
                TextButton(onHelp, contentPadding = PaddingValues(horizontal = 8.dp)) {
                    Text(
                        text = s.howToUse,
                        color = Es.gold,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The smaller, muted text makes ending the session less prominent than the help
                // action above it.
                TextButton(onLeave, contentPadding = PaddingValues(horizontal = 8.dp)) {
                    Text(s.endSession, color = Es.textMuted, fontSize = 13.sp)
                }
            }
        }
    }
}
