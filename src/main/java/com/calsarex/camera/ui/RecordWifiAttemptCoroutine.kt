package com.calsarex.camera.ui

import com.calsarex.camera.util.WizardPrefs

/** Records an attempt of the Wi-Fi connect method (no success is recorded here). */
private class RecordWifiAttemptCoroutine(
    private val prefs: WizardPrefs,
) {
    suspend fun execute() {
        // Only an attempt is counted; this class never records a Wi-Fi success.
        prefs.recordAttempt(prefsKey(ConnectMethod.WIFI))
    }
}
