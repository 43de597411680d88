package com.calsarex.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsarex.camera.ui.theme.Es

/** The brand mark: a plain gold disc of [size] dp. */
@Composable
fun BrandLogo(size: Int) {
    Box(Modifier.size(size.dp).background(Es.gold, CircleShape))
}
