/*
 * Saves the manually chosen brand string, passed unchanged, into the wizard preferences when
 * execute runs.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.util.WizardPrefs

/** Stores the manually chosen brand. */
private class SetBrandCoroutine(
    private val prefs: WizardPrefs,
    private val chosen: String,
) {
    suspend fun execute() {
        prefs.setBrand(chosen)
    }
}
