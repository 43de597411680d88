package com.calsarex.camera.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.R
import com.calsarex.camera.ptp.CameraBrand
import com.calsarex.camera.ui.theme.Es
import com.calsarex.camera.util.LangStore
import com.calsarex.camera.util.WizardPrefs

/**
 * The connect wizard: keeps the step history, picks the wizard texts by language and shows the
 * current step through [WizardStepView]. Back (on screen or the system gesture) returns one step;
 * on the first step it dismisses the wizard. A preset [startAt] method begins at the safety note,
 * which then branches to that method's steps.
 */
@Composable
fun ConnectWizard(
    vm: MainViewModel,
    onToggleFtp: (Boolean) -> Unit,
    onBrowseUsb: () -> Unit,
    onBrowseWifi: (String, String?) -> Unit,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
    onPickPhonePhotos: () -> Unit,
    onSelectMethod: (ConnectMethod) -> Unit,
    startAt: ConnectMethod?,
) {
    val context = LocalContext.current
    // Completion is saved after the wizard closes, so its scope must outlive the wizard.
    val scope = vm.viewModelScope
    val wizardPrefs = remember { WizardPrefs(context) }
    val store = remember { LangStore(context) }
    val langCode = store.lang.collectAsState(initial = LangStore.cached)
    val s = if (langCode.value == "te") WizardStrings.TE else WizardStrings.EN

    val history = remember { mutableStateOf(listOf(if (startAt != null) WizStep.Safety else WizStep.Intent)) }
    val intent = remember { mutableStateOf<Intent?>(null) }
    val method = remember { mutableStateOf(startAt) }
    val modelName = remember { mutableStateOf<String?>(null) }
    val brand = remember { mutableStateOf<String?>(null) }
    val venueNet = remember { mutableStateOf<VenueNet?>(null) }
    val wifiIp = remember { mutableStateOf("") }
    val remembered = remember { mutableStateOf<String?>(null) }
    val rememberedBrand = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        val memory = wizardPrefs.load()
        remembered.value = memory.model
        rememberedBrand.value = memory.brand
    }
    // Every method picked on the way is handed on, so the capture screen follows the choice.
    LaunchedEffect(method.value) { method.value?.let(onSelectMethod) }

    val ftpOn = vm.ftpOn.collectAsState()
    val wifiDiscovery = vm.wifiDiscovery.collectAsState()
    val ftpState = vm.ftp.state.collectAsState()
    val creds = vm.ftp.creds.collectAsState()

    val back = {
        if (history.value.size > 1) history.value = history.value.dropLast(1) else onDismiss()
    }
    BackHandler(onBack = back)

    Column(Modifier.fillMaxSize().background(Es.bgBase)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val backDescription = stringResource(R.string.cd_back)
            TextButton(onClick = back, modifier = Modifier.semantics { contentDescription = backDescription }) {
                Text("‹", color = Es.gold, fontSize = 26.sp)
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onDone) { Text("×", color = Es.textMuted, fontSize = 24.sp) }
        }
        WizardStepView(
            target = history.value.last(),
            s = s,
            intent = intent,
            onIntentChosen = SendIntentSetter(vm),
            onPickPhonePhotos = onPickPhonePhotos,
            onClose = onDone,
            history = history,
            vm = vm,
            modelName = modelName,
            brand = brand,
            scope = scope,
            wizardPrefs = wizardPrefs,
            method = method,
            onBrowseUsb = onBrowseUsb,
            ftpOn = ftpOn,
            onToggleFtp = onToggleFtp,
            venueNet = venueNet,
            wifiIp = wifiIp,
            wifiDiscovery = wifiDiscovery,
            onBrowseWifi = onBrowseWifi,
            remembered = remembered,
            rememberedBrand = rememberedBrand,
            langCode = langCode,
            ftpState = ftpState,
            creds = creds,
        )
    }
}

/** Moves the wizard forward: the step is pushed, so back returns to the one before. */
internal fun goTo(history: MutableState<List<WizStep>>, step: WizStep) {
    history.value = history.value + step
}

/** The brand name the wizard shows and stores; null for a camera of unknown brand. */
internal fun wizardName(brand: CameraBrand): String? = when (brand) {
    CameraBrand.CANON -> "Canon"
    CameraBrand.NIKON -> "Nikon"
    CameraBrand.SONY -> "Sony"
    CameraBrand.FUJIFILM -> "Fujifilm"
    CameraBrand.PANASONIC -> "Panasonic"
    CameraBrand.OLYMPUS_OM -> "OM System"
    CameraBrand.PENTAX_RICOH -> "Pentax"
    CameraBrand.UNKNOWN -> null
}

/**
 * The FTP walkthrough, one instruction a page: join the network the phone serves on, find the
 * camera's FTP menu, type the address and port, type the code, then plain FTP with passive mode.
 * The host, port and code rows show exactly what the camera must be given. The steps are the
 * same for every brand and language: [s] already carries the language, and the brand only names
 * the venue network's join step.
 */
internal fun wizardFtpSteps(
    brand: String,
    host: String,
    port: String,
    pass: String,
    venue: VenueNet,
    s: WizardStrings,
    lang: String,
): List<WizGuideStep> {
    val join = if (venue == VenueNet.VENUE_WIFI) {
        WizGuideStep(s.joinVenueWifiTitle(brand), s.joinVenueWifiBody)
    } else {
        WizGuideStep(s.joinHotspotTitle, s.joinHotspotBody)
    }
    return listOf(
        join,
        WizGuideStep(s.otherStep1Title, s.otherStep1Body),
        WizGuideStep(s.otherStep2Title, s.otherStep2Body, listOf(s.host to host, s.port to port)),
        WizGuideStep(s.otherStep3Title, s.otherStep3Body, listOf(s.code to pass)),
        WizGuideStep(s.otherStep4Title, s.otherStep4Body),
    )
}

/** Where a brand keeps its FTP settings, in the chosen language; null for brands without a note. */
internal fun brandFootnote(brand: String, lang: String): String? {
    val (en, te) = when (brand) {
        "Canon" -> "Canon: MENU → Network → FTP transfer settings. Bodies without built-in FTP need the USB cable." to
            "Canon: MENU → Network → FTP transfer settings. Built-in FTP లేని కెమెరాలకు USB కేబుల్ వాడండి."
        "Nikon" -> "Nikon: Network menu → Connect to FTP server. Bodies without it work over the USB cable." to
            "Nikon: Network menu → Connect to FTP server. అది లేని కెమెరాలు USB కేబుల్‌తో పనిచేస్తాయి."
        "Sony" -> "Sony: MENU → Network → Transfer/Remote → FTP Transfer Func." to
            "Sony: MENU → Network → Transfer/Remote → FTP Transfer Func."
        "Fujifilm" -> "Fujifilm: Network/USB setting → FTP transfer settings (some bodies need a firmware update)." to
            "Fujifilm: Network/USB setting → FTP transfer settings (కొన్ని కెమెరాలకు firmware update కావాలి)."
        else -> return null
    }
    return if (lang == "te") te else en
}

/**
 * On arrival at the FTP steps the attempt is recorded and the FTP server is switched on, unless
 * it already runs.
 */
internal suspend fun onFtpAutoStart(prefs: WizardPrefs, ftpOn: State<Boolean>, onToggleFtp: (Boolean) -> Unit) {
    RecordFtpAttemptCoroutine(prefs, onToggleFtp, ftpOn).execute()
}
