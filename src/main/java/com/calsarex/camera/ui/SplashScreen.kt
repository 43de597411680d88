/*
 * Draws a full-screen splash, with the brand logo centred over the theme's base background colour.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.calsarex.camera.ui.theme.Es

/**
 * Splash screen: the brand logo centred on the base background.
 */
@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    // The caller's modifier is extended rather than replaced, so layout settings passed in still
    // apply before the fill and background.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Es.bgBase),
        contentAlignment = Alignment.Center,
    ) {
        // This is the box's only child, so Alignment.Center puts it in the middle of the screen.
        BrandLogo(size = 56)
    }
}
