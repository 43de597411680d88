/*
 * Keeps row and grid contents as shared composable lambdas: glyphs at fixed sizes, a retry label
 * read from string resources, and a padded progress indicator.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.R
import com.calsarex.camera.ui.theme.Es

object ComposableSingletonsEventGalleryScreen {
    internal val backArrow: @Composable (RowScope.() -> Unit) = { Text("←", color = Es.gold, fontSize = 24.sp) }

    internal val refreshArrow: @Composable (RowScope.() -> Unit) = { Text("↻", color = Es.gold, fontSize = 24.sp) }

    /**
     * Typed on LazyGridItemScope, so it can only be placed as the body of a lazy grid item.
     */
    internal val loadingMoreSpinner: @Composable (LazyGridItemScope.() -> Unit) = { CircularProgressIndicator(modifier = Modifier.padding(24.dp), color = Es.gold) }

    /**
     * Same glyph, color and size as refreshArrow, held as a separate instance.
     */
    internal val emptyRefreshArrow: @Composable (RowScope.() -> Unit) = { Text("↻", color = Es.gold, fontSize = 24.sp) }

    internal val retryLabel: @Composable (RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.photo_retry), color = Es.gold) }

    /**
     * White and larger than the other glyphs here.
     */
    internal val closeCross: @Composable (RowScope.() -> Unit) = { Text("×", color = androidx.compose.ui.graphics.Color.White, fontSize = 30.sp) }
}
