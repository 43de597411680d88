/*
 * Finds an attached USB device that has a still-image class interface, gets the user's permission
 * for it and opens it as a PtpDevice. open() works through ordered stages: host feature, device
 * lookup, permission, then opening the connection. At each failing stage it either returns null or
 * throws ConnectHintException with user-facing text and a short code. requestPermission turns the
 * system's permission broadcast into a suspended result, and awaitUsbPermission limits how long
 * open() waits for it. facts(), hasCameraPermission() and watchHotplug read the same device list
 * or broadcasts without opening anything.
 */
package com.calsarex.camera.ptp

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import com.calsarex.camera.capture.UsbFacts
import com.calsarex.camera.util.LangStore

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * USB host source: finds an attached camera (a device exposing a still-image interface),
 * gains permission, and hands back an opened [PtpDevice].
 */
class UsbCameraSource(private val context: Context) {

    private val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Action string shared by the PendingIntent and the IntentFilter in requestPermission; the two
     * must match for the answer to reach the receiver.
     */
    private val permissionAction = "com.calsarex.camera.USB_PERMISSION"

    fun hasCameraPermission(): Boolean {
        // Only the first camera in the device list is checked, so with two cameras attached the
        // answer reflects whichever one the map yields first.
        val d = findCamera() ?: return false
        return usb.hasPermission(d)
    }

    /** USB-host capability and attached-device facts, plus the caller-supplied flags, in one snapshot. */
    fun facts(
        locationGranted: Boolean,
        bluetoothGranted: Boolean?,
        audioFocusGranted: Boolean
    ): UsbFacts {
        // Read once so that the device count and the camera check come from the same snapshot.
        val devices = usb.deviceList.values
        return UsbFacts(
            hostSupported(),
            devices.size,
            devices.any(::isCamera),
            locationGranted,
            bluetoothGranted,
            audioFocusGranted
        )
    }

    fun hostSupported(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)

    private fun findCamera(): UsbDevice? =
        usb.deviceList.values.firstOrNull { isCamera(it) }

    /**
     * A device counts as a camera if any one of its interfaces is still-image class; a device with
     * zero interfaces is never a camera.
     */
    private fun isCamera(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE) return true
        }
        return false
    }

    /** Open + return the first PTP device, or null if none. Throws ConnectHintException. */
    suspend fun open(): PtpDevice? {
        if (!hostSupported()) {
            PtpLog.err("USB host not supported on this phone")
            throw ConnectHintException(
                "This phone can't connect a camera with a USB cable — it has no " +
                    "USB-host support. Tap Back and choose Auto-send: the camera " +
                    "sends photos over Wi-Fi instead.",
                "usb_host_unsupported"
            )
        }
        // No camera found: a non-empty device list means something is plugged in but in the wrong
        // mode, which throws; an empty list returns null.
        val dev = findCamera() ?: run {
            // A cable is physically attached but no still-image interface is
            // exposed — the camera is charging, still in MTP, or in Mass
            // Storage and needs "PC connection"/PTP.
            if (usb.deviceList.isNotEmpty()) {
                PtpLog.err("USB device attached but no still-image interface (wrong mode or charge-only cable)")
                // Any cached language other than "te", including null, gets the English hint.
                val hint = if (LangStore.cached == "te")
                    "కెమెరా కనెక్ట్ అయింది కానీ photo-transfer USB modeలో లేదు. ఈ మోడల్ కోసం setupలో చూపిన modeనే ఎంచుకోండి: Sonyలో PC Remote/Remote Shooting; Fujifilmలో USB Tether Shooting Auto; ఇతర బ్రాండ్లలో PTP లేదా PC connection. Sonyలో MTP, అలాగే Mass Storage/Charge ఎంచుకోవద్దు. తర్వాత Try again నొక్కండి."
                else
                    "The camera is attached but not in its photo-transfer USB mode. " +
                    "Use the exact mode shown for this model in setup: Sony uses PC Remote/Remote Shooting; Fujifilm uses USB Tether Shooting Auto; other brands usually use PTP or PC connection. Do not choose Sony MTP, Mass Storage, or Charge. Then tap Try again."
                throw ConnectHintException(hint, "usb_wrong_mode")
            }
            // Nothing attached at all.
            PtpLog.usb("open(): nothing attached")
            return null
        }
        // A permission request that times out yields null and counts as denied.
        val granted = usb.hasPermission(dev) || awaitUsbPermission { requestPermission(dev) } == true
        if (!granted) {
            val hint = if (LangStore.cached == "te")
                "కెమెరాతో మాట్లాడటానికి ఫోన్ అనుమతి కావాలి. Try again నొక్కి, USB ప్రశ్న వచ్చినప్పుడు “Allow” (లేదా “OK”) ఎంచుకోండి. ప్రశ్న కనిపించకపోతే కేబుల్ తీసి మళ్లీ పెట్టండి."
            else
                "The phone needs your permission to talk to the camera. " +
                "Tap Try again, then choose “Allow” (or “OK”) when the USB question appears. " +
                "If no question appears, unplug and reconnect the cable."
            throw ConnectHintException(hint, "usb_permission")
        }
        // openDevice can yield null, for example if the device is gone; no exception is raised in
        // that case.
        val conn = usb.openDevice(dev) ?: return null
        // If the PTP layer rejects the connection, it is closed here so it does not stay open. Any
        // error from close is discarded and the result is null.
        return PtpDevice.open(dev, conn) ?: run { runCatching { conn.close() }; null }
    }

    /** Returns true if the camera was approved. The receiver is unregistered when the
     * answer arrives or when the waiting caller is cancelled. */
    private suspend fun requestPermission(device: UsbDevice): Boolean = suspendCancellableCoroutine { cont ->
        val resumed = AtomicBoolean(false)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action != permissionAction) return
                // Lets only the first matching broadcast resume the continuation, so a repeated
                // delivery cannot resume it twice.
                if (!resumed.compareAndSet(false, true)) return
                // runCatching covers the case where cancellation has already unregistered this
                // receiver.
                runCatching { context.unregisterReceiver(this) }
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                if (cont.isActive) cont.resume(granted)
            }
        }
        // The system fills in the device and grant extras on this intent, which is why it must be
        // mutable on Android 12 and later. setPackage keeps the broadcast inside this app.
        val pi = PendingIntent.getBroadcast(
            context, 0, Intent(permissionAction).setPackage(context.packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        val filter = IntentFilter(permissionAction)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // Not exported on Android 13 and later, so only this app's own PendingIntent can
            // deliver the answer.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(receiver, filter)
        // Runs when awaitUsbPermission's timeout cancels the wait, so the receiver does not
        // outlive the request.
        cont.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
        // Called last, after the receiver is registered, so an immediate answer cannot arrive
        // before anything is listening.
        usb.requestPermission(device, pi)
    }

    /** Live hot-plug watcher (attach/detach) for camera devices. */
    fun watchHotplug(onAttached: () -> Unit, onDetached: () -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val dev: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                // An intent without a device extra still fires the callbacks. Otherwise only
                // devices with a still-image interface pass.
                if (dev == null || isCamera(dev)) when (intent.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> onAttached()
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> onDetached()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // Attach and detach broadcasts come from the system, so on Android 13 and later the
            // receiver is registered as exported.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else context.registerReceiver(receiver, filter)
    }
}
