package com.calsarex.camera.ptp

/** How a camera model sends photos over Wi-Fi. */
enum class CameraWifiProtocol { CANON_CCAPI, VENDOR_APP, PTP_IP, UNVERIFIED }
