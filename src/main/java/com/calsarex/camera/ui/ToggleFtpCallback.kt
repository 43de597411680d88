package com.calsarex.camera.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.content.Context
import com.calsarex.camera.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/** Reference to CaptureScreen's local toggleFtp: forwards the captured
 *  state together with the new switch value. */
internal class ToggleFtpCallback(
    private val vm: MainViewModel,
    private val context: Context,
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val precautionOkState: State<Boolean>,
    private val pendingActionState: MutableState<Function0<Unit>?>,
) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "toggleFtp", "CaptureScreen\$toggleFtp(Lcom/calsarex/camera/MainViewModel;Landroid/content/Context;Landroidx/activity/compose/ManagedActivityResultLauncher;Landroidx/compose/runtime/State;Landroidx/compose/runtime/MutableState;Z)V", 0), Function1<Boolean, Any?> {
    /**
     * Arity 1 matches this single Boolean; it is the trailing Z in the signature, after the five
     * captured objects.
     */
    override fun invoke(p1: Boolean) {
        // Argument order mirrors the signature string given to FunctionReferenceImpl; keep both in
        // step when either changes.
        toggleFtp(vm, context, notifPermission, precautionOkState, pendingActionState, p1)
    }

}
