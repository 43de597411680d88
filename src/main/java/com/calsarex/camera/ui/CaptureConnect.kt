package com.calsarex.camera.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.util.OemHint

// The capture screen's connect actions. Each one waits behind the photo-safety note until it is
// accepted (the action is parked in pendingAction and runs on acceptance), USB also behind the
// one-time cable hint, and asks once for the notification permission the capture service's
// notification needs.

/** FTP on or off. Switching off needs no gate. */
internal fun toggleFtp(
    vm: MainViewModel,
    context: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    precautionOk: State<Boolean>,
    pendingAction: MutableState<(() -> Unit)?>,
    on: Boolean,
) {
    if (!on) {
        vm.disableFtp()
        return
    }
    if (!precautionOk.value) {
        pendingAction.value = { toggleFtp(vm, context, notifPermission, precautionOk, pendingAction, true) }
        return
    }
    askNotificationPermission(context, notifPermission)
    vm.enableFtp(context)
}

internal fun browseUsb(
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    vm: MainViewModel,
    context: Context,
    oemHint: OemHint,
    otgHintShown: State<Boolean>,
    pendingOtgAction: MutableState<(() -> Unit)?>,
    precautionOk: State<Boolean>,
    pendingAction: MutableState<(() -> Unit)?>,
) {
    val again = {
        browseUsb(notifPermission, vm, context, oemHint, otgHintShown, pendingOtgAction, precautionOk, pendingAction)
    }
    if (!precautionOk.value) {
        pendingAction.value = again
        return
    }
    // The hint dialog shows the phone maker's OTG path (oemHint); confirming it marks it shown.
    if (!otgHintShown.value) {
        pendingOtgAction.value = again
        return
    }
    askNotificationPermission(context, notifPermission)
    vm.browseUsb(context)
}

/** Connects to a camera on Wi-Fi; a blank [ip] lets discovery find it, [pin] names the brand. */
internal fun browseWifi(
    vm: MainViewModel,
    context: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    precautionOk: State<Boolean>,
    pendingAction: MutableState<(() -> Unit)?>,
    ip: String,
    pin: String?,
) {
    if (!precautionOk.value) {
        pendingAction.value = { browseWifi(vm, context, notifPermission, precautionOk, pendingAction, ip, pin) }
        return
    }
    askNotificationPermission(context, notifPermission)
    vm.browseWifi(context, ip, pin)
}

/** Restarts the FTP server after an error and keeps the switch on. */
internal fun retryFtp(vm: MainViewModel, onToggleFtp: (Boolean) -> Unit) {
    vm.restartFtp()
    onToggleFtp(true)
}

/** POST_NOTIFICATIONS is a runtime permission from API 33; asked only while not granted. */
private fun askNotificationPermission(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
