package com.calsarex.camera.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.ptp.CameraBrand
import com.calsarex.camera.ptp.CameraModelCapability
import com.calsarex.camera.ptp.CameraModelRegistry
import com.calsarex.camera.ptp.CapabilityFact
import com.calsarex.camera.ui.theme.Es

// The wizard's question pages. Each one emits its rows into WizardStepView's scrolling column.

/** A tappable card with an emoji, a title, a body, an optional tag pill and an optional visual. */
@Composable
internal fun OptionCard(
    emoji: String,
    title: String,
    body: String,
    tag: String? = null,
    visual: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        OptionCardContent(visual, emoji, body, title, tag).content()
    }
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun WizardHeading(text: String) {
    ScreenTitle(text)
    Spacer(Modifier.height(16.dp))
}

/** A plain choice row; [note] is shown muted after the label. */
@Composable
private fun ChoiceRow(label: String, note: String?, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label, color = Es.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (note != null) Text(note, color = Es.textMuted, fontSize = 14.sp)
        }
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
internal fun IntentScreen(s: WizardStrings, onPick: (Intent) -> Unit) {
    WizardHeading(s.intentTitle)
    OptionCard("⚡", s.intentLiveTitle, s.intentLiveBody) { onPick(Intent.LIVE) }
    OptionCard("🗂", s.intentAfterTitle, s.intentAfterBody) { onPick(Intent.AFTER) }
    OptionCard("📱", s.intentPhoneTitle, s.intentPhoneBody) { onPick(Intent.PHONE) }
}

/**
 * The camera model: the one the connected camera reports, the one chosen last time, or one from
 * the registry, brand by brand. "Other" passes an empty name, which stores no model.
 */
@Composable
internal fun ModelScreen(
    s: WizardStrings,
    current: String?,
    remembered: String?,
    detected: String?,
    onModelChosen: (String) -> Unit,
) {
    WizardHeading(s.modelTitle)
    if (detected != null) ChoiceRow("📷 $detected", null) { onModelChosen(detected) }
    if (remembered != null && remembered != detected) {
        ChoiceRow(remembered, s.sameAsLastTime) { onModelChosen(remembered) }
    }
    CameraModelRegistry.ALL.groupBy { it.brand }.forEach { (brand, models) ->
        Text(wizardName(brand).orEmpty(), color = Es.textMuted, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        models.forEach { m ->
            ChoiceRow(m.model, if (m.model == current) "✓" else null) { onModelChosen(m.model) }
        }
    }
    ChoiceRow(s.otherCamera, null) { onModelChosen("") }
}

/**
 * The three ways to connect. The recommended one follows the intent: live sending suggests the
 * camera's own FTP upload unless the model is known to lack it, sending afterwards the cable.
 */
@Composable
internal fun ConnectScreen(
    s: WizardStrings,
    intent: Intent,
    model: CameraModelCapability?,
    onPick: (ConnectMethod) -> Unit,
) {
    val recommended =
        if (intent == Intent.LIVE && model?.builtInFtp != CapabilityFact.NO) ConnectMethod.AUTO_FTP else ConnectMethod.USB
    fun tag(m: ConnectMethod) = if (m == recommended) s.recommended else null
    WizardHeading(s.connectTitle)
    OptionCard(
        "📡", s.connectAutoTitle, s.connectAutoBody, tag(ConnectMethod.AUTO_FTP),
        { ConnectionFlowDiagram(FlowKind.AUTO_SEND, s.visualAutoDesc) },
    ) { onPick(ConnectMethod.AUTO_FTP) }
    OptionCard(
        "🔌", s.connectUsbTitle,
        if (intent == Intent.AFTER) s.connectUsbAfterBody else s.connectUsbBody,
        tag(ConnectMethod.USB),
        { ConnectionFlowDiagram(FlowKind.USB, s.visualUsbDesc) },
    ) { onPick(ConnectMethod.USB) }
    OptionCard(
        "📶", s.connectWifiTitle, s.connectWifiBody, s.experimental,
        { ConnectionFlowDiagram(FlowKind.CAMERA_WIFI, s.visualWifiDesc) },
    ) { onPick(ConnectMethod.WIFI) }
}

@Composable
internal fun SafetyScreen(s: WizardStrings, onNext: () -> Unit) {
    StepScreen(s.safetyTitle, s.safetyBody, s.iUnderstand, onNext)
}

/** Brand list shared by the USB and FTP brand questions; the last brand used is marked. */
@Composable
private fun BrandChoices(s: WizardStrings, title: String, cur: String?, onPick: (String) -> Unit) {
    WizardHeading(title)
    (CameraBrand.entries.mapNotNull(::wizardName) + "Other").forEach { b ->
        ChoiceRow(
            if (b == "Other") s.otherCamera else b,
            if (b == cur) s.sameAsLastTime else null,
        ) { onPick(b) }
    }
}

@Composable
internal fun UsbBrandScreen(s: WizardStrings, cur: String?, onPick: (String) -> Unit) =
    BrandChoices(s, s.usbBrandTitle, cur, onPick)

@Composable
internal fun FtpBrandScreen(s: WizardStrings, cur: String?, onPick: (String) -> Unit) =
    BrandChoices(s, s.ftpBrandTitle, cur, onPick)
