package com.calsarex.camera.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsarex.camera.ui.theme.Es

/** Label content of the gallery's "try again" button. */
internal fun eventGalleryTryAgainContent(strings: AppStrings): @Composable RowScope.() -> Unit = {
  Text(strings.tryAgain, color = Es.gold)
}
