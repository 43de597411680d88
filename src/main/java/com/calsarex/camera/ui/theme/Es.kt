package com.calsarex.camera.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's palette: a light base with gold as the brand and action colour. Text colours stay
 * readable on every background here; error, warning and success tell states apart.
 */
object Es {
    val gold = Color(0xFFB8860B)
    val goldLight = Color(0xFFF3E3B5)
    val violet = Color(0xFF5B3FA8)
    val bgBase = Color(0xFFFAF7F0)
    val bgSurface = Color(0xFFFFFFFF)
    val bgRaised = Color(0xFFF1ECE0)
    val textPrimary = Color(0xFF1E1B16)
    val textSecondary = Color(0xFF4A453C)
    val textMuted = Color(0xFF736C60)
    val error = Color(0xFFB3261E)
    val warning = Color(0xFFB25E00)
    val success = Color(0xFF2E7D32)
}
