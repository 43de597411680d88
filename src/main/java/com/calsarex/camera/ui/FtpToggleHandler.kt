/*
 * Adapts toggleFtp to a (Boolean) -> Unit callback, passing the captured view model, context,
 * permission launcher and state holders ahead of the requested on/off flag.
 */
package com.calsarex.camera.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calsarex.camera.MainViewModel

internal class FtpToggleHandler(
    private val vm: MainViewModel,
    private val context: Context,
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val precautionOk: State<Boolean>,
    private val pendingAction: MutableState<(() -> Unit)?>,
) : (Boolean) -> Unit {
    /**
     * The flag arrives unchanged; the state holders are read by toggleFtp when it runs, not when
     * this handler is created.
     */
    override fun invoke(on: Boolean) {
        toggleFtp(
            vm,
            context,
            notifPermission,
            precautionOk,
            pendingAction,
            on
        )
    }

}
