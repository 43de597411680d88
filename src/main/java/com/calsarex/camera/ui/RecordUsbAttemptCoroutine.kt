package com.calsarex.camera.ui

import com.calsarex.camera.util.WizardPrefs

/** Records an attempt of the USB connect method (no success is recorded here). */
private class RecordUsbAttemptCoroutine(
    private val prefs: WizardPrefs,
) {
    suspend fun execute() {
        // Only an attempt is counted here; USB success must be recorded elsewhere.
        prefs.recordAttempt(prefsKey(ConnectMethod.USB))
    }
}
