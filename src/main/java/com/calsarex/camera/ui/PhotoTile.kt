/*
 * Renders one square tile of the upload feed from a CapturedPhoto. The stage picks a label and a
 * colour. The thumbnail fills the square, or the filename does while there is no thumbnail. A
 * translucent strip along the bottom carries the label, with a progress bar only while the photo
 * uploads. The tile keeps no state of its own, so any change to the photo's stage, thumb or
 * progress shows only when the tile recomposes with the new value.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.capture.UploadStage
import com.calsarex.camera.ui.theme.Es

/**
 * One photo of the upload feed: its thumbnail (or its name while there is none), and a strip
 * with its stage, coloured by how it went, with the upload progress while it uploads.
 */
@Composable
fun PhotoTile(photo: CapturedPhoto, s: AppStrings) {
    // One match sets both the text and the colour. Any stage not named here, queued included,
    // falls to the muted queued label.
    val (label, color) = when (photo.stage) {
        UploadStage.UPLOADED -> s.photoUploaded to Es.success
        UploadStage.UPLOADING -> s.photoUploading to Es.gold
        // A failed photo shows its own error text when it has one. A null error falls back to the
        // generic s.photoFailed.
        UploadStage.FAILED -> (photo.error ?: s.photoFailed) to Es.error
        else -> s.photoQueued to Es.textMuted
    }
    // aspectRatio(1f) makes the tile as tall as it is wide. The clip keeps both the cropped image
    // and the bottom strip inside the rounded corners.
    Box(
        Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp)).background(Es.bgRaised),
    ) {
        // Read into a local so the null check below smart-casts it for Image.
        val thumb = photo.thumb
        if (thumb != null) {
            // Crop fills the whole square and trims the longer side rather than leaving bars.
            Image(thumb, contentDescription = photo.filename, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Without a thumbnail the filename stands in, centred and cut to two lines.
            Text(
                photo.filename,
                color = Es.textSecondary,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center).padding(6.dp),
            )
        }
        // Drawn after the image, so the strip sits on top of it. At 0.85 alpha a little of the
        // photo shows through.
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Es.bgBase.copy(alpha = 0.85f))) {
            if (photo.stage == UploadStage.UPLOADING) {
                // progress is passed as a lambda, so the bar reads photo.progress whenever it
                // draws. The bar is aligned to the top of the strip, above the label.
                LinearProgressIndicator(
                    progress = { photo.progress },
                    modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
                    color = Es.gold,
                )
            }
            // Kept to one line, so a long error text from a failed photo ends in an ellipsis
            // instead of growing the strip.
            Text(
                label,
                color = color,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 3.dp),
            )
        }
    }
}
