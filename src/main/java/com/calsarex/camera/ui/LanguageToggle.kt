/*
 * Draws a row of two pill-shaped language chips, "en" and "te". The chip matching lang is filled
 * gold, and tapping the other one reports its code through onPick.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.ui.theme.Es

/**
 * The English / Telugu switch. Each language is named in its own script, so the labels stay the
 * same whichever language is showing; the chosen one is filled gold.
 */
@Composable
fun LanguageToggle(
    lang: String,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The pairs are code and label. Adding a language means adding a pair here, and the Telugu
        // note lookups elsewhere test for "te" only.
        listOf("en" to "English", "te" to "తెలుగు").forEach { (code, label) ->
            val chosen = lang == code
            // Tapping the chosen chip does nothing, so onPick fires only when the language
            // actually changes.
            Box(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (chosen) Es.gold else Es.bgRaised)
                    .clickable { if (!chosen) onPick(code) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                // The chosen label is drawn in the surface colour so it reads against the gold
                // fill.
                Text(
                    label,
                    color = if (chosen) Es.bgSurface else Es.textSecondary,
                    fontSize = 14.sp,
                    fontWeight = if (chosen) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}
