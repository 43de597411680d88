/*
 * Holds a device's identity strings and its supported operation and event codes.
 */
package com.calsarex.camera.ptp

data class PtpDeviceInfo(
    val manufacturer: String,
    val model: String,
    val version: String,
    val operationsSupported: Set<Int>,
    val eventsSupported: Set<Int>,
)
