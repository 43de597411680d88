package com.calsarex.camera.ui

import com.calsarex.camera.util.WizardPrefs

/** Stores the brand picked in the manual brand picker. */
private class SetChosenBrandCoroutine(
    private val prefs: WizardPrefs,
    private val chosen: String,
) {
    suspend fun execute() {
        // Same call as SetBrandCoroutine; the picked string is stored without checks.
        prefs.setBrand(chosen)
    }
}
