/*
 * Wraps browseUsb as a no-argument callback, holding every argument it needs as constructor fields
 * so one instance can be passed wherever a () -> Unit is expected.
 */
package com.calsarex.camera.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.util.OemHint

internal class BrowseUsbHandler(
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val vm: MainViewModel,
    private val context: Context,
    private val oemHint: OemHint,
    private val otgHintShown: State<Boolean>,
    private val pendingOtgAction: MutableState<(() -> Unit)?>,
    private val precautionOk: State<Boolean>,
    private val pendingAction: MutableState<(() -> Unit)?>,
) : () -> Unit {
    /**
     * The State holders are forwarded rather than their values, so browseUsb sees whatever they
     * hold when the callback fires, not when the handler was built.
     */
    override fun invoke() {
        browseUsb(
            notifPermission,
            vm,
            context,
            oemHint,
            otgHintShown,
            pendingOtgAction,
            precautionOk,
            pendingAction
        )
    }

}
