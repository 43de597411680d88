package com.calsarex.camera.ui

import com.calsarex.camera.ptp.CameraModelCapability
import com.calsarex.camera.util.WizardPrefs

/**
 * Stores the detected camera model and, when the capability carries a brand with a
 * wizard name, that brand as well.
 */
private class SetModelCoroutine(
    private val prefs: WizardPrefs,
    private val capability: CameraModelCapability?,
) {
    suspend fun execute() {
        // The model is passed on even when null, and the brand step is then skipped.
        prefs.setModel(capability?.model)
        val enumBrand = capability?.brand ?: return
        val label = wizardName(enumBrand)
        // A brand with no wizard name leaves the stored brand unchanged.
        if (label != null) prefs.setBrand(label)
    }
}
