package com.calsarex.camera.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The logo beside a screen title; takes only the width it needs, so callers can add to the row. */
@Composable
fun BrandHeader(title: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BrandLogo(size = 32)
        Spacer(Modifier.width(12.dp))
        ScreenTitle(title)
    }
}
