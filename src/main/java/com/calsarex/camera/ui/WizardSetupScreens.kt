/*
 * Composes the wizard's setup pages for the cable, FTP and camera Wi-Fi paths. Each page emits
 * rows into the caller's column and reports the user's choice through callbacks such as onNext,
 * onPick or onIpChange. Most pages are a StepScreen with a title, a body and one button. The
 * others build their own layout from ScreenTitle, MonoRow, OptionCard and the gold and ghost
 * buttons. Only FtpGuideScreen and FtpTestScreen keep state of their own: the fold-out hint and
 * the set of photo ids present when the test page opened.
 */
package com.calsarex.camera.ui

import android.content.Context
import android.content.Intent as AndroidIntent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.capture.UploadStage
import com.calsarex.camera.ftp.FtpServer
import com.calsarex.camera.ptp.CameraCapabilities
import com.calsarex.camera.ptp.CameraModelRegistry
import com.calsarex.camera.ui.theme.Es
import com.calsarex.camera.util.LangStore
import kotlinx.coroutines.flow.StateFlow

// The wizard's setup pages for the cable, FTP and camera Wi-Fi paths.

@Composable
internal fun Usb1Screen(s: WizardStrings, onNext: () -> Unit) {
    // A plain step page; onNext only reports the tap, and the caller decides which page comes
    // next.
    StepScreen(s.usb1Title, s.usb1Body, s.next, onNext)
}

/**
 * The USB mode step. The menu path comes from the chosen model, or from the first known model of
 * the chosen brand, in the chosen language.
 */
@Composable
internal fun Usb2Screen(s: WizardStrings, brand: String?, model: String?, lang: String, onNext: () -> Unit) {
    // An exact model match is used first. When find returns null, the brand name is mapped through
    // CameraCapabilities.fromDeviceName to a CameraBrand, and the first registry model of that
    // brand is used. With neither a match nor a brand there is no capability and no menu path.
    val capability = CameraModelRegistry.find(model)
        ?: brand?.let { CameraModelRegistry.forBrand(CameraCapabilities.fromDeviceName(it).brand).firstOrNull() }
    // Only the language code "te" takes usbMenuPathTe; every other code uses usbMenuPath.
    val path = capability?.let { if (lang == "te") it.usbMenuPathTe else it.usbMenuPath }
    // The path follows the body after a blank line, so StepScreen shows it as its own paragraph.
    StepScreen(s.usb2Title, if (path != null) "${s.usb2Body}\n\n$path" else s.usb2Body, s.showMyPhotos, onNext)
}

@Composable
internal fun FtpVenueScreen(s: WizardStrings, onPick: (VenueNet) -> Unit) {
    ScreenTitle(s.ftpVenueTitle)
    Spacer(Modifier.height(16.dp))
    // The "No" answer picks the phone's hotspot and the "Yes" answer the venue Wi-Fi, in that
    // order on screen.
    OptionCard("📱", s.ftpVenueNoTitle, s.ftpVenueNoBody) { onPick(VenueNet.HOTSPOT) }
    OptionCard("🏛", s.ftpVenueYesTitle, s.ftpVenueYesBody) { onPick(VenueNet.VENUE_WIFI) }
}

@Composable
internal fun FtpNetYesScreen(s: WizardStrings, onNext: () -> Unit) {
    // A plain step page; it differs from FtpNetNoScreen only in its strings.
    StepScreen(s.ftpNetYesTitle, s.ftpNetYesBody, s.next, onNext)
}

@Composable
internal fun FtpNetNoScreen(s: WizardStrings, onNext: () -> Unit) {
    StepScreen(s.ftpNetNoTitle, s.ftpNetNoBody, s.next, onNext)
}

/** A label and a value to type into the camera, the value large and monospaced. */
@Composable
internal fun MonoRow(label: String, value: String) {
    // The padding before the clip is the gap between rows. The padding after the background is the
    // margin inside the raised box. Swapping the two would move the gap inside the box.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp))
            .background(Es.bgRaised).padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(label, color = Es.textMuted, fontSize = 12.sp)
        // Large monospaced text keeps each character of the value distinct while it is copied into
        // the camera.
        Text(value, color = Es.textPrimary, fontSize = 22.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
    }
}

/**
 * One FTP instruction with the values it needs. "I can't find this setting" unfolds the brand's
 * hint and, where a manual is known, a button that opens it.
 */
@Composable
internal fun FtpGuideScreen(
    step: WizGuideStep,
    cta: String,
    fallbackTitle: String,
    fallbackBody: String,
    source: String?,
    how: String?,
    onNext: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on step, so moving to the next guide step folds the hint away again instead of
    // carrying it over.
    var showFallback by remember(step) { mutableStateOf(false) }
    ScreenTitle(step.title)
    Spacer(Modifier.height(10.dp))
    // A step without detail shows no text here, but both spacers stay.
    step.detail?.let { Text(it, color = Es.textSecondary, fontSize = 15.sp, lineHeight = 21.sp) }
    Spacer(Modifier.height(10.dp))
    // Each label and value pair of step.mono becomes one MonoRow, in list order.
    step.mono.forEach { (label, value) -> MonoRow(label, value) }
    Spacer(Modifier.height(16.dp))
    GoldButton(cta, onNext, Modifier.fillMaxWidth())
    // The button toggles the hint, so a second tap folds it away again.
    TextButton(onClick = { showFallback = !showFallback }) { Text(fallbackTitle, color = Es.textMuted) }
    if (showFallback) {
        Text(fallbackBody, color = Es.textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
        // The manual button needs both a link and its label. If either one is null, only the hint
        // text shows.
        if (source != null && how != null) {
            Spacer(Modifier.height(8.dp))
            GhostButton(how, { openLink(context, source) }, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Opens the url in whichever app handles ACTION_VIEW. NEW_TASK is added because the context comes
 * from LocalContext and need not be an Activity. If no app takes the link, startActivity throws
 * and the failure is only logged.
 */
private fun openLink(context: Context, url: String) {
    runCatching {
        context.startActivity(
            AndroidIntent(AndroidIntent.ACTION_VIEW, Uri.parse(url)).addFlags(AndroidIntent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure { Log.w("WizardSetup", "no app opens the manual link (${it.javaClass.simpleName})") }
}

/**
 * Waits for the first FTP photo that arrives after this page opened. Once it is uploaded the
 * setup counts as working ([onReady], once) and Done closes the wizard.
 */
@Composable
internal fun FtpTestScreen(
    s: WizardStrings,
    feed: StateFlow<List<CapturedPhoto>>,
    sessionState: StateFlow<FtpServer.SessionState>,
    onReady: () -> Unit,
    onBack: () -> Unit,
) {
    val photos by feed.collectAsState()
    val session by sessionState.collectAsState()
    // remember with no key runs once while the page stays in composition. The ids already in the
    // feed at that moment stay fixed while the feed grows.
    val seenAtOpen = remember { photos.map { it.id }.toSet() }
    // The first FTP photo whose id was not there when the page opened. Photos from other sources,
    // and FTP photos that were already in the feed, never count.
    val arrived = photos.firstOrNull { it.source == CapturedPhoto.Source.FTP && it.id !in seenAtOpen }
    // False while nothing has arrived, because a null stage never equals UPLOADED.
    val landed = arrived?.stage == UploadStage.UPLOADED
    // Keyed on landed, so onReady runs when landed turns true rather than on every recomposition.
    LaunchedEffect(landed) { if (landed) onReady() }
    // Returning early replaces the whole waiting page with the success step, where Done calls
    // onBack.
    if (landed) {
        StepScreen(s.ftpTestSuccessTitle, s.ftpTestSuccessBody, s.done, onBack)
        return
    }
    ScreenTitle(s.ftpTestTitle)
    Spacer(Modifier.height(10.dp))
    Text(s.ftpTestWaitingBody, color = Es.textSecondary, fontSize = 15.sp, lineHeight = 21.sp)
    Spacer(Modifier.height(14.dp))
    if (arrived != null) {
        // PhotoTile takes AppStrings, so the tile uses the app strings for the cached language
        // rather than the wizard's strings.
        PhotoTile(arrived, appStrings(LangStore.cached))
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Es.gold, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text(s.ftpTestListening, color = Es.textPrimary, fontSize = 15.sp)
        }
    }
    Spacer(Modifier.height(14.dp))
    // The usual culprits are listed while no camera has logged in: while waiting, and after a wrong code.
    if (session == FtpServer.SessionState.WRONG_PASSWORD || session == FtpServer.SessionState.WAITING) {
        Text(s.ftpTestBody, color = Es.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

@Composable
internal fun Wifi1Screen(s: WizardStrings, onNext: () -> Unit) {
    // A plain step page, like Wifi2Screen below.
    StepScreen(s.wifi1Title, s.wifi1Body, s.next, onNext)
}

@Composable
internal fun Wifi2Screen(s: WizardStrings, onNext: () -> Unit) {
    StepScreen(s.wifi2Title, s.wifi2Body, s.next, onNext)
}

/**
 * The camera's address: discovered candidates fill the field and can be picked, or one is typed.
 * A blank field connects by discovery.
 */
@Composable
internal fun Wifi3Screen(
    s: WizardStrings,
    ip: String,
    candidates: List<String>,
    searching: Boolean,
    valid: Boolean,
    onIpChange: (String) -> Unit,
    onNext: () -> Unit,
) {
    ScreenTitle(s.wifi3Title)
    Spacer(Modifier.height(10.dp))
    Text(s.wifi3Body, color = Es.textSecondary, fontSize = 15.sp, lineHeight = 21.sp)
    Spacer(Modifier.height(14.dp))
    // The field shows an error only once something is typed; a blank field is allowed because it
    // means discovery.
    OutlinedTextField(
        value = ip,
        onValueChange = onIpChange,
        label = { Text(s.cameraAddress) },
        singleLine = true,
        isError = ip.isNotBlank() && !valid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        modifier = Modifier.fillMaxWidth(),
    )
    if (searching) {
        Spacer(Modifier.height(8.dp))
        CircularProgressIndicator(Modifier.size(20.dp), color = Es.gold, strokeWidth = 2.dp)
    }
    // Tapping a candidate hands it to onIpChange. The parent owns ip, so the field shows the
    // candidate once the parent recomposes with it.
    candidates.forEach { c ->
        Text(
            c,
            color = Es.gold,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.fillMaxWidth().clickable { onIpChange(c) }.padding(vertical = 10.dp),
        )
    }
    Spacer(Modifier.height(16.dp))
    // The tap is ignored while the field holds text that is not valid. A blank field goes on to
    // discovery.
    GoldButton(s.connect, { if (valid || ip.isBlank()) onNext() }, Modifier.fillMaxWidth())
}
