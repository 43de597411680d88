package com.calsarex.camera.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.calsarex.camera.ui.theme.Es

/** A screen's title in the headline face; text past [maxLines] ends in an ellipsis. */
@Composable
fun ScreenTitle(text: String, maxLines: Int = Int.MAX_VALUE) {
    Text(
        text,
        color = Es.textPrimary,
        style = MaterialTheme.typography.headlineSmall,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}
