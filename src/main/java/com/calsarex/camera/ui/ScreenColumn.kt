package com.calsarex.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calsarex.camera.ui.theme.Es

/** A whole screen on the base background that scrolls, with the screens' usual margins. */
@Composable
internal fun ScreenColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Es.bgBase)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        content = content,
    )
}

/** A screen's title with one text action at the far end (Done, Skip). */
@Composable
internal fun TitleRow(title: String, action: String, onAction: () -> Unit, actionColor: Color = Es.gold) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The title takes what the action leaves, so a long one wraps instead of squeezing it out.
        Box(Modifier.weight(1f)) { BrandHeader(title) }
        TextButton(onClick = onAction) { Text(action, color = actionColor, fontWeight = FontWeight.Bold) }
    }
}
