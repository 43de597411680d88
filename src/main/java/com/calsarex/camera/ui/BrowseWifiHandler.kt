package com.calsarex.camera.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calsarex.camera.MainViewModel

/**
 * Adapts browseWifi to a (String, String?) callback; both arguments go through unchanged after the
 * captured holders, and pin may be null.
 */
internal class BrowseWifiHandler(
    private val vm: MainViewModel,
    private val context: Context,
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val precautionOk: State<Boolean>,
    private val pendingAction: MutableState<(() -> Unit)?>,
) : (String, String?) -> Unit {
    override fun invoke(
        ip: String,
        pin: String?,
    ) {
        browseWifi(
            vm,
            context,
            notifPermission,
            precautionOk,
            pendingAction,
            ip,
            pin
        )
    }

}
