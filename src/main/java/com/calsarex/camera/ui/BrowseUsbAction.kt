package com.calsarex.camera.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.util.OemHint

/** Reference to CaptureScreen's local browseUsb: forwards the captured
 *  state. */
internal class BrowseUsbAction(
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val vm: MainViewModel,
    private val context: Context,
    private val oemHint: OemHint,
    private val otgHintShownState: State<Boolean>,
    private val pendingOtgActionState: MutableState<Function0<Unit>?>,
    private val precautionOkState: State<Boolean>,
    private val pendingActionState: MutableState<Function0<Unit>?>,
) : Function0<Unit> {
    /**
     * State holders are captured rather than their values, so browseUsb sees whatever they hold at
     * the moment of invocation.
     */
    override fun invoke() {
        // Order follows browseUsb's parameters: launcher, view model, context, hint, then the two
        // state pairs; keep both in step.
        browseUsb(
            notifPermission,
            vm,
            context,
            oemHint,
            otgHintShownState,
            pendingOtgActionState,
            precautionOkState,
            pendingActionState,
        )
    }

}
