/*
 * Shows the connection choice as a dialog: the three camera connections from ConnectMethod,
 * ordered so the remembered one comes first, and then a row for the phone's own photos. A tap on a
 * connection row hands that method to onPick, and the photos row calls onPhonePhotos. Cancelling,
 * or dismissing the dialog, calls onDismiss. The cancel label comes from AppStrings, and every
 * other text comes from WizardStrings.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.calsarex.camera.ui.theme.Es

/**
 * Chooser of how photos arrive on the capture screen: the three camera connections, the one
 * that worked last time first and marked, then the phone's own photos.
 */
@Composable
internal fun ConnectionTypeSheet(
    s: AppStrings,
    ws: WizardStrings,
    remembered: ConnectMethod?,
    onPick: (ConnectMethod) -> Unit,
    onPhonePhotos: () -> Unit,
    onDismiss: () -> Unit,
) {
    // sortedBy on a Boolean puts false before true and keeps equal keys in their order, so only
    // the remembered method moves up; e.g. WIFI gives WIFI, USB, AUTO_FTP, and null leaves the
    // enum order unchanged.
    val methods = ConnectMethod.entries.sortedBy { it != remembered }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = ComposableSingletonsCaptureScreen.noContent,
        dismissButton = { TextButton(onClick = onDismiss, content = ConnectionTypeSheetCancelLabel(s).content) },
        title = { Text(ws.connectTitle, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                methods.forEach { m ->
                    val (emoji, title, body) = when (m) {
                        ConnectMethod.USB -> Triple("🔌", ws.connectUsbTitle, ws.connectUsbBody)
                        ConnectMethod.AUTO_FTP -> Triple("📡", ws.connectAutoTitle, ws.connectAutoBody)
                        ConnectMethod.WIFI -> Triple("📶", ws.connectWifiTitle, ws.connectWifiBody)
                    }
                    Column(Modifier.clickable { onPick(m) }) {
                        // The remembered row puts the same-as-last-time line above its usual body;
                        // the content builder returns a composable that is called at once.
                        BigSecondaryActionContent(emoji, title, if (m == remembered) "${ws.sameAsLastTime}\n$body" else body)()
                    }
                }
                // The phone-photos row sits outside the sorted list, so it stays last whatever was
                // remembered.
                Column(Modifier.clickable(onClick = onPhonePhotos)) {
                    BigSecondaryActionContent("📱", ws.intentPhoneTitle, ws.intentPhoneBody)()
                }
            }
        },
        containerColor = Es.bgRaised,
    )
}
