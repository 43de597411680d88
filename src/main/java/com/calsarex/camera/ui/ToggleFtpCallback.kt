package com.calsarex.camera.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.content.Context
import com.calsarex.camera.MainViewModel

/** Reference to CaptureScreen's local toggleFtp: forwards the captured
 *  state together with the new switch value. */
internal class ToggleFtpCallback(
    private val vm: MainViewModel,
    private val context: Context,
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val precautionOkState: State<Boolean>,
    private val pendingActionState: MutableState<Function0<Unit>?>,
) : Function1<Boolean, Unit> {
    /**
     * The single Boolean is the new switch value; it goes last, after the five captured objects.
     */
    override fun invoke(on: Boolean) {
        // Argument order mirrors toggleFtp's parameters; keep both in step when either changes.
        toggleFtp(vm, context, notifPermission, precautionOkState, pendingActionState, on)
    }

}
