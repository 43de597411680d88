package com.calsarex.camera.ui

import androidx.compose.runtime.State

import com.calsarex.camera.util.WizardPrefs

/**
 * Records an attempt of the Wi-Fi-FTP connect method, then turns the FTP server on
 * if it is not already on.
 */
internal class RecordFtpAttemptCoroutine(
    private val prefs: WizardPrefs,
    private val onToggleFtp: (Boolean) -> Unit,
    private val ftpOn: State<Boolean>,
) {
    suspend fun execute() {
        // The attempt is recorded on every run, before the toggle, even when FTP is already on.
        prefs.recordAttempt(prefsKey(ConnectMethod.AUTO_FTP))
        // True is sent only while off, so a running server is never toggled again.
        if (!ftpOn.value) {
            onToggleFtp(true)
        }
    }
}
