/*
 * Shows the screen for the connection wizard's current step and wires each screen's callback to
 * the shared state it updates and the step it moves to. Every move goes through goTo with the
 * history list, so the order of steps is set by these callbacks. The caller owns the MutableState
 * holders (intent, model name, brand, method, venue network, Wi-Fi address), which are written on
 * one step and read on later ones. Choices that should persist are saved to WizardPrefs in
 * coroutines launched on the given scope, and navigation does not wait for them. After Safety the
 * flow splits into USB, automatic FTP and Wi-Fi paths, and each path's last screen closes the
 * wizard.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ftp.FtpCredentials
import com.calsarex.camera.ftp.FtpServer
import com.calsarex.camera.ptp.CameraCapabilities
import com.calsarex.camera.ptp.CameraModelRegistry
import com.calsarex.camera.util.WizardPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Renders the content of a single wizard step.
@Composable
internal fun WizardStepView(
    target: WizStep,
    s: WizardStrings,
    intent: MutableState<Intent?>,
    onIntentChosen: (SendIntent) -> Unit,
    onPickPhonePhotos: () -> Unit,
    onClose: () -> Unit,
    history: MutableState<List<WizStep>>,
    vm: MainViewModel,
    modelName: MutableState<String?>,
    brand: MutableState<String?>,
    scope: CoroutineScope,
    wizardPrefs: WizardPrefs,
    method: MutableState<ConnectMethod?>,
    onBrowseUsb: () -> Unit,
    ftpOn: State<Boolean>,
    onToggleFtp: (Boolean) -> Unit,
    venueNet: MutableState<VenueNet?>,
    wifiIp: MutableState<String>,
    wifiDiscovery: State<MainViewModel.WifiDiscoveryUi>,
    onBrowseWifi: (String, String?) -> Unit,
    remembered: MutableState<String?>,
    rememberedBrand: MutableState<String?>,
    langCode: State<String>,
    ftpState: State<FtpServer.State>,
    creds: State<FtpCredentials?>,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // FtpGuideStep is matched with `is` because it carries an index, while the other steps are
        // matched by equality.
        when (target) {
            WizStep.Intent -> IntentScreen(s) { chosen ->
                intent.value = chosen
                // This when is used as a value and has no else branch, so any new Intent value
                // must be mapped here before the code compiles.
                val mapped = when (chosen) {
                    Intent.LIVE -> SendIntent.LIVE
                    Intent.AFTER -> SendIntent.AFTER
                    Intent.PHONE -> SendIntent.PHONE
                }
                onIntentChosen(mapped)
                // Choosing PHONE ends the wizard at once by starting the photo picker and closing,
                // so no connection method is ever set on that path.
                if (chosen == Intent.PHONE) {
                    onPickPhonePhotos()
                    onClose()
                } else {
                    goTo(history, WizStep.Ready)
                }
            }
            WizStep.Ready -> {
                // Collecting the selection as state makes the checklist recompose whenever the
                // view model's selected item changes.
                val selected by vm.selected.collectAsState()
                // Inside this scrolling column the checklist must not scroll itself.
                ReadinessScreen(
                    vm = vm,
                    dto = selected,
                    wizard = true,
                    onClose = { goTo(history, WizStep.Model) },
                    onOpenWizard = { goTo(history, WizStep.Model) },
                    onShowManual = { onClose(); vm.backToEventHome() },
                )
            }
            WizStep.Model -> {
                val detected by vm.detectedCameraName.collectAsState()
                // The remembered and detected camera names are passed alongside the current
                // choice, so the screen can offer them as suggestions.
                ModelScreen(
                    s,
                    modelName.value,
                    remembered.value,
                    detected,
                    onModelChosen = { name ->
                        val capability = CameraModelRegistry.find(name)
                        modelName.value = capability?.model
                        brand.value = capability?.brand?.let { wizardName(it) }
                        scope.launch {
                            // If the registry has no entry for the chosen name, capability is null
                            // and both model and brand become null; Safety then sends a USB user
                            // to the brand picker.
                            wizardPrefs.saveConnection(capability?.model, capability?.brand?.let { wizardName(it) })
                        }
                        goTo(history, WizStep.Connect)
                    },
                )
            }
            WizStep.Connect -> {
                // Falls back to LIVE when no intent was stored, for example when the Intent step
                // was never shown.
                val current = intent.value ?: Intent.LIVE
                val model = CameraModelRegistry.find(modelName.value)
                ConnectScreen(s, current, model) { m ->
                    method.value = m
                    goTo(history, WizStep.Safety)
                }
            }
            WizStep.Safety -> SafetyScreen(s) {
                // The precaution is accepted before branching, so it is recorded on every path out
                // of Safety.
                vm.acceptPrecaution()
                when (method.value) {
                    // With no method chosen, the flow falls back to the USB brand picker.
                    null -> goTo(history, WizStep.UsbBrand)
                    // A known model also set the brand during the Model step, so the brand picker
                    // is skipped.
                    ConnectMethod.USB -> goTo(
                        history,
                        if (modelName.value != null) WizStep.Usb1 else WizStep.UsbBrand,
                    )
                    ConnectMethod.AUTO_FTP -> goTo(history, WizStep.FtpVenue)
                    ConnectMethod.WIFI -> goTo(history, WizStep.Wifi1)
                }
            }
            WizStep.UsbBrand -> {
                // Without USB host support the USB path cannot work, so the method is switched to
                // AUTO_FTP; this keeps later steps consistent with the FTP route the user is sent
                // to.
                if (!vm.usbHostSupported) {
                    StepScreen(s.usbNoHostTitle, s.usbNoHostBody, s.usbNoHostCta,
                        onNext = {
                            method.value = ConnectMethod.AUTO_FTP
                            goTo(history, WizStep.FtpVenue)
                        })
                } else {
                    val cur = rememberedBrand.value
                    // The remembered brand preselects the picker; the chosen brand replaces the
                    // current one and is saved without waiting.
                    UsbBrandScreen(s, cur) { b ->
                        brand.value = b
                        scope.launch { wizardPrefs.setBrand(b) }
                        goTo(history, WizStep.Usb1)
                    }
                }
            }
            WizStep.Usb1 -> Usb1Screen(s) { goTo(history, WizStep.Usb2) }
            WizStep.Usb2 -> {
                val b = brand.value
                val m = modelName.value
                val lang = langCode.value
                // Brand, model and language are read at render time so the instructions match the
                // latest choices; completion is saved, then USB browsing starts and the wizard
                // closes.
                Usb2Screen(s, b, m, lang) {
                    scope.launch { wizardPrefs.markUsbComplete() }
                    onBrowseUsb()
                    onClose()
                }
            }
            WizStep.FtpVenue -> {
                // Starting the FTP server is a side effect, not a render decision:
                // LaunchedEffect runs it once on arrival.
                LaunchedEffect(Unit) { onFtpAutoStart(wizardPrefs, ftpOn, onToggleFtp) }
                FtpVenueScreen(s) { n ->
                    venueNet.value = n
                    // Only VENUE_WIFI counts as a venue network; every other choice, such as a
                    // hotspot, takes the FtpNetNo branch.
                    vm.setFtpVenueNetwork(n == VenueNet.VENUE_WIFI)
                    goTo(history, if (n == VenueNet.VENUE_WIFI) WizStep.FtpNetYes else WizStep.FtpNetNo)
                }
            }
            WizStep.FtpNetYes -> FtpNetYesScreen(s) {
                // Both network branches skip the brand picker when a brand is already known and
                // start at the first guide step.
                goTo(history, if (brand.value != null) WizStep.FtpGuideStep(0) else WizStep.FtpBrand)
            }
            WizStep.FtpNetNo -> FtpNetNoScreen(s) {
                goTo(history, if (brand.value != null) WizStep.FtpGuideStep(0) else WizStep.FtpBrand)
            }
            WizStep.FtpBrand -> {
                val cur = rememberedBrand.value
                FtpBrandScreen(s, cur) { b ->
                    brand.value = b
                    scope.launch { wizardPrefs.setBrand(b) }
                    goTo(history, WizStep.FtpGuideStep(0))
                }
            }
            // Guided walkthrough — one instruction per screen.
            is WizStep.FtpGuideStep -> {
                // While the server is in ERROR, a retry screen replaces the guide; retrying
                // restarts FTP and then turns it back on.
                if (ftpState.value == FtpServer.State.ERROR) {
                    StepScreen(s.ftpErrorTitle, s.ftpErrorBody, s.tryAgain, onNext = {
                        vm.restartFtp(); onToggleFtp(true)
                    })
                } else {
                    val cr = creds.value
                    // Until credentials exist, host, port and password show "…". The list is
                    // rebuilt on each recomposition, so the real values appear once creds arrive.
                    val hostV = cr?.host ?: "…"
                    val portV = cr?.let { it.port.toString() } ?: "…"
                    val passV = cr?.password ?: "…"
                    val b = brand.value ?: "Other"
                    val venue = venueNet.value ?: VenueNet.HOTSPOT
                    val list = wizardFtpSteps(b, hostV, portV, passV, venue, s, langCode.value)
                    // The index is clamped to the list, so a stale index of 5 on a four-step list
                    // shows index 3.
                    val i = target.index.coerceIn(0, list.lastIndex)
                    val st = list[i]
                    FtpGuideScreen(
                        step = st,
                        cta = s.next,
                        fallbackTitle = s.cantFindSetting,
                        fallbackBody = brandFootnote(brand.value ?: "Other", langCode.value)
                            ?: s.cantFindOtherBody,
                        source = CameraModelRegistry.find(modelName.value)?.sourceUrl
                            ?: CameraModelRegistry.officialSiteFor(
                                CameraCapabilities.fromDeviceName(brand.value).brand),
                        how = brand.value?.let { s.officialGuide(it) },
                    ) {
                        // With three steps, index 2 gives 3, which is not below 3, so the flow
                        // moves to FtpTest.
                        if (target.index + 1 < list.size) goTo(history, WizStep.FtpGuideStep(target.index + 1))
                        else goTo(history, WizStep.FtpTest)
                    }
                }
            }
            WizStep.FtpTest -> {
                if (ftpState.value == FtpServer.State.ERROR) {
                    StepScreen(s.ftpErrorTitle, s.ftpErrorBody, s.tryAgain, onNext = {
                        vm.restartFtp(); onToggleFtp(true)
                    })
                } else {
                    // onReady saves FTP completion without waiting, and going back closes the
                    // wizard rather than returning to the guide.
                    FtpTestScreen(s, vm.uploads.feed, vm.ftp.sessionState,
                        onReady = { scope.launch { wizardPrefs.markFtpComplete() } },
                        onBack = { onClose() })
                }
            }
            WizStep.Wifi1 -> Wifi1Screen(s) { goTo(history, WizStep.Wifi2) }
            WizStep.Wifi2 -> Wifi2Screen(s) { goTo(history, WizStep.Wifi3) }
            WizStep.Wifi3 -> {
                // Discovery starts once when this step is entered, not on every recomposition.
                LaunchedEffect(Unit) { vm.discoverWifiCameras() }
                val cands = wifiDiscovery.value.candidates
                // Keyed on the candidate list, this fills in the first candidate only while the
                // field is empty, so an address the user typed is never overwritten; with no
                // candidates the field stays empty.
                LaunchedEffect(cands) {
                    if (wifiIp.value.isEmpty()) wifiIp.value = wifiDiscovery.value.candidates.firstOrNull().orEmpty()
                }
                // Validity is recomputed from the current text on every recomposition.
                Wifi3Screen(s, wifiIp.value, wifiDiscovery.value.candidates, wifiDiscovery.value.searching,
                    valid = vm.isValidCameraAddress(wifiIp.value),
                    onIpChange = { ip -> wifiIp.value = ip },
                    onNext = {
                        // Persist the finished Wi-Fi setup, then browse the camera.
                        scope.launch {
                            wizardPrefs.markWifiComplete()
                        }
                        onBrowseWifi(wifiIp.value, brand.value ?: rememberedBrand.value)
                        onClose()
                    })
            }
        }
    }
}
