/*
 * Builds the connect wizard overlay of the capture screen from the screen's shared state,
 * launchers and browse callbacks. The composable content remembers one callback per wizard action
 * and passes them, with the current start method, to ConnectWizard. Finishing and dismissing both
 * hide the overlay and clear the start method. Finishing then stores a cleared wizard choice in a
 * coroutine, and dismissing sends the view model back to event home.
 */
package com.calsarex.camera.ui

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.util.WizardMemory
import com.calsarex.camera.util.WizardPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Clears both the visibility flag and the preset start method, then leaves navigation to the view
 * model.
 */
private fun createBackToHomeAction(
    vm: MainViewModel,
    showWizard: MutableState<Boolean>,
    wizardStartAt: MutableState<ConnectMethod?>,
): () -> Unit = {
    showWizard.value = false
    wizardStartAt.value = null
    vm.backToEventHome()
}

private fun createWizardDoneAction(
    scope: CoroutineScope,
    showWizard: MutableState<Boolean>,
    wizardStartAt: MutableState<ConnectMethod?>,
    wizardPrefs: WizardPrefs,
    wizardMemory: MutableState<WizardMemory>,
): () -> Unit = {
    showWizard.value = false
    wizardStartAt.value = null
    scope.launch {
        // Stores a choice with nothing kept: the wizard is not suppressed and no method is
        // remembered.
        wizardPrefs.saveChoice(
            dontShowAgain = false,
            rememberMethod = false,
            rememberedMethod = null,
        )
        // Runs only after saveChoice returns inside the coroutine, so the in-memory state is
        // replaced after the stored choice is written.
        wizardMemory.value = WizardMemory(showDontShowAgain = true)
    }
}

/**
 * The picked image comes back through the launcher's own result callback, not through this lambda.
 */
private fun createGalleryPickAction(galleryPicker: ActivityResultLauncher<PickVisualMediaRequest>): () -> Unit =
    {
        galleryPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

/**
 * Content of the capture screen's connect wizard overlay: remembers the wizard's
 * callbacks and shows [ConnectWizard].
 */
internal class CaptureScreenWizardContent(
    private val vm: MainViewModel,
    private val precautionOk: State<Boolean>,
    private val otgHintShown: State<Boolean>,
    private val wizardStartAt: MutableState<ConnectMethod?>,
    private val wizardMemory: MutableState<WizardMemory>,
    private val showWizard: MutableState<Boolean>,
    private val notifPermission: ActivityResultLauncher<String>,
    private val galleryPicker: ActivityResultLauncher<PickVisualMediaRequest>,
    private val wizardPrefs: WizardPrefs,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onToggleFtp: (Boolean) -> Unit,
    private val onBrowseUsb: () -> Unit,
    private val onBrowseWifi: (String, String?) -> Unit,
) {
    /**
     * Every remember key is a val of this instance, so each callback is built once per instance
     * and stays stable across recompositions. wizardStartAt.value is read on each composition, so
     * a new start method reaches the wizard.
     */
    val content: @Composable AnimatedVisibilityScope.() -> Unit = {
        val toggleFtp =
            remember(vm, precautionOk, notifPermission, context) { onToggleFtp }
        val browseUsb =
            remember(precautionOk, notifPermission, otgHintShown, vm, context) {
                // The remembered value is the passed lambda itself; the keys only decide when it
                // is picked up again.
                onBrowseUsb
            }
        val browseWifi =
            remember(precautionOk, notifPermission, vm, context) { onBrowseWifi }
        val onWizardDone =
            remember(showWizard, scope, wizardPrefs) {
                // The keys leave out wizardStartAt and wizardMemory, but the action writes them
                // through their MutableState, so it always uses the current holders.
                createWizardDoneAction(
                    scope,
                    showWizard,
                    wizardStartAt,
                    wizardPrefs,
                    wizardMemory,
                )
            }
        val onWizardDismiss =
            remember(showWizard, vm) {
                // Dismissal returns to event home, while finishing only hides the overlay.
                createBackToHomeAction(vm, showWizard, wizardStartAt)
            }
        val onSelectGalleryPhoto =
            remember(galleryPicker) { createGalleryPickAction(galleryPicker) }
        val onSelectMethod = remember(vm) { vm::setConnectMethod }
        ConnectWizard(
            vm,
            toggleFtp,
            browseUsb,
            browseWifi,
            onWizardDone,
            onWizardDismiss,
            onSelectGalleryPhoto,
            onSelectMethod,
            wizardStartAt.value,
        )
    }
}
