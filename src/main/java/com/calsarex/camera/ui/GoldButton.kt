/*
 * A filled gold primary button with a bold label and a minimum height of 52dp.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.ui.theme.Es

/** The main action: filled gold. Dark text keeps the label readable on the gold. */
@Composable
fun GoldButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 52dp minimum makes it a little taller than GhostButton's 48dp, so the main action stands
    // out when the two are stacked.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Es.gold, contentColor = Es.textPrimary),
    ) {
        // The label is bold at 16sp, a step up from the ghost button's 15sp.
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
