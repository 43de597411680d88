package com.calsarex.camera.ptp

/**
 * Code of a connect hint ([ConnectHintException.hintCode]): "usb_host_unsupported",
 * "usb_wrong_mode" or "usb_permission".
 */
typealias ConnectHint = String
