package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsarex.camera.R
import com.calsarex.camera.ui.theme.Es

/**
 * Row contents kept as single shared instances; only selectAllLabel reads a string resource, while the
 * arrows are fixed glyphs.
 */
object ComposableSingletonsLocalSelectionScreen {
    internal val backArrow: @Composable (RowScope.() -> Unit) = { Text("←", color = Es.gold, fontSize = 24.sp) }

    internal val selectAllLabel: @Composable (RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.local_select_all), color = Es.gold) }

    internal val refreshArrow: @Composable (RowScope.() -> Unit) = { Text("↻", color = Es.gold, fontSize = 24.sp) }
}
