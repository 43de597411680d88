package com.calsarex.camera.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.BatteryManager

import com.calsarex.camera.capture.UsbDiagnosis
import com.calsarex.camera.capture.UsbFacts
import com.calsarex.camera.capture.UsbIssue

/**
 * USB check: enumerates the attached USB devices and the battery's plug state,
 * then maps the diagnosis to a [UsbCheckResult].
 */
internal object UsbCheck {

    /**
     * True iff [device] has an interface of Still Image Capture class.
     */
    private fun isImaging(device: UsbDevice): Boolean =
        (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE }

    /**
     * Run the one-shot USB check and return the wizard-row result.
     */
    fun run(context: Context, hostSupported: Boolean): UsbCheckResult {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        // A missing USB service gives an empty collection, so zero devices are reported instead of
        // throwing.
        val devices = manager?.deviceList?.values.orEmpty()
        // Picks the first device with a still-image interface; null when none is attached, which
        // also leaves permission unknown.
        val cameraPresent = devices.firstOrNull { isImaging(it) }

        // `ACTION_BATTERY_CHANGED` is sticky, so a null receiver returns the current
        // cable-power state without registering anything.
        val batteryIntent = runCatching {
            // A failing registration is swallowed, and cable power then reads as false.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        // claimFailed is fixed at false because this check never opens or claims the device.
        val port = UsbFacts(
            hostFeature = hostSupported,
            attachedDeviceCount = devices.size,
            imagingDeviceFound = cameraPresent != null,
            phoneChargingOverUsb = batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB,
            // Only a granted permission is reported; otherwise it stays unknown.
            permissionGranted = if (cameraPresent != null && manager?.hasPermission(cameraPresent) == true) true else null,
            claimFailed = false,
        )
        // The when has no else branch, so adding a UsbIssue constant won't compile until it is
        // mapped here.
        return when (UsbDiagnosis.diagnose(port)) {
            UsbIssue.READY -> UsbCheckResult.READY
            UsbIssue.NO_HOST_HARDWARE -> UsbCheckResult.NO_HOST_HARDWARE
            UsbIssue.LIKELY_CHARGE_ONLY_OR_OTG_OFF -> UsbCheckResult.LIKELY_CHARGE_ONLY_OR_OTG_OFF
            UsbIssue.NOTHING_DETECTED -> UsbCheckResult.NOTHING_DETECTED
            UsbIssue.WRONG_CAMERA_MODE -> UsbCheckResult.WRONG_CAMERA_MODE
            UsbIssue.PERMISSION_DENIED -> UsbCheckResult.PERMISSION_DENIED
            UsbIssue.CLAIM_FAILED -> UsbCheckResult.CLAIM_FAILED
        }
    }
}
