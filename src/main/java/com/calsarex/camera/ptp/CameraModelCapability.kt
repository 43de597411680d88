/*
 * Record of one camera model's FTP, USB and Wi-Fi support, its USB menu path and quirks, with a
 * source link.
 */
package com.calsarex.camera.ptp

/**
 * Only aliases has a default; every other field must be given.
 */
data class CameraModelCapability(
    val brand: CameraBrand,
    val model: String,
    val aliases: Set<String> = emptySet(),
    val builtInFtp: CapabilityFact,
    val usbTether: CapabilityFact,
    val shootableWhileUsbConnected: CapabilityFact,
    val usbMenuPath: String,
    val usbMenuPathTe: String,
    val wifiProtocol: CameraWifiProtocol,
    val quirks: String,
    val quirksTe: String,
    val sourceUrl: String,
)
