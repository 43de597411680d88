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
 * Dismiss action: hides the wizard and clears its start method before returning to the event home,
 * so the next showing gets no preset method.
 */
private fun createBackToHomeAction(
    vm: MainViewModel,
    showWizardDelegate: MutableState<Boolean>,
    wizardStartAtDelegate: MutableState<ConnectMethod?>,
): () -> Unit = {
    showWizardDelegate.value = false
    wizardStartAtDelegate.value = null
    vm.backToEventHome()
}

/**
 * Finish action: the overlay is hidden and the start method cleared at once, while storing the
 * choice runs later on scope.
 */
private fun createWizardDoneAction(
    scope: CoroutineScope,
    showWizardDelegate: MutableState<Boolean>,
    wizardStartAtDelegate: MutableState<ConnectMethod?>,
    wizardPrefs: WizardPrefs,
    wizardMemoryDelegate: MutableState<WizardMemory>,
): () -> Unit = {
    showWizardDelegate.value = false
    wizardStartAtDelegate.value = null
    scope.launch {
        // Stores a cleared choice: dont-show-again off and no remembered method.
        wizardPrefs.saveChoice(
            dontShowAgain = false,
            rememberMethod = false,
            rememberedMethod = null,
        )
        // Runs only after saveChoice returns; if it throws, the wizard memory keeps its old value.
        wizardMemoryDelegate.value = WizardMemory(showDontShowAgain = true)
    }
}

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
    private val precautionOkDelegate: State<Boolean>,
    private val otgHintShownDelegate: State<Boolean>,
    private val wizardStartAtDelegate: MutableState<ConnectMethod?>,
    private val wizardMemoryDelegate: MutableState<WizardMemory>,
    private val showWizardDelegate: MutableState<Boolean>,
    private val notifPermission: ActivityResultLauncher<String>,
    private val galleryPicker: ActivityResultLauncher<PickVisualMediaRequest>,
    private val wizardPrefs: WizardPrefs,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onConnect: (Boolean) -> Unit,
    private val onConnectOtg: () -> Unit,
    private val onConnectWith: (String, String?) -> Unit,
) {
    /**
     * Callbacks are wrapped in remember so ConnectWizard gets the same instances across
     * recompositions until one of the listed keys changes.
     */
    val content: @Composable AnimatedVisibilityScope.() -> Unit = {
        val connect =
            remember(vm, precautionOkDelegate, notifPermission, context) { onConnect }
        val connectOtg =
            remember(precautionOkDelegate, notifPermission, otgHintShownDelegate, vm, context) {
                onConnectOtg
            }
        val connectWith =
            remember(precautionOkDelegate, notifPermission, vm, context) { onConnectWith }
        val onWizardDone =
            remember(showWizardDelegate, scope, wizardPrefs) {
                createWizardDoneAction(
                    scope,
                    showWizardDelegate,
                    wizardStartAtDelegate,
                    wizardPrefs,
                    wizardMemoryDelegate,
                )
            }
        val onWizardDismiss =
            remember(showWizardDelegate, vm) {
                createBackToHomeAction(vm, showWizardDelegate, wizardStartAtDelegate)
            }
        val onSelectGalleryPhoto =
            remember(galleryPicker) { createGalleryPickAction(galleryPicker) }
        val onSelectMethod = remember(vm) { vm::setConnectMethod }
        ConnectWizard(
            vm,
            connect,
            connectOtg,
            connectWith,
            onWizardDone,
            onWizardDismiss,
            onSelectGalleryPhoto,
            onSelectMethod,
            wizardStartAtDelegate.value,
        )
    }
}
