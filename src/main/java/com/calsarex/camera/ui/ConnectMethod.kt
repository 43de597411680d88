package com.calsarex.camera.ui

/** How the camera sends photos to this phone: USB cable, FTP auto-send, or the camera's Wi-Fi. */
enum class ConnectMethod { USB, AUTO_FTP, WIFI }

/** The key WizardPrefs stores a method under; the keys are WizardPrefs.METHODS. */
fun prefsKey(method: ConnectMethod): String = method.name

/** The method stored under [key] by [prefsKey]. */
fun methodFromPrefsKey(key: String): ConnectMethod = ConnectMethod.valueOf(key)
