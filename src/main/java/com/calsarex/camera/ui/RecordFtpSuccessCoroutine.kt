package com.calsarex.camera.ui

import com.calsarex.camera.util.WizardPrefs

/** Records a success of the Wi-Fi-FTP connect method. */
private class RecordFtpSuccessCoroutine(
    private val prefs: WizardPrefs,
) {
    suspend fun execute() {
        // Uses the AUTO_FTP key, the same key FTP attempts are recorded under.
        prefs.recordSuccess(prefsKey(ConnectMethod.AUTO_FTP))
    }
}
