/*
 * Suspends while WizardPrefs loads, then replaces the held WizardMemory with the result in a
 * single write.
 */
package com.calsarex.camera.ui

import androidx.compose.runtime.MutableState
import com.calsarex.camera.util.WizardMemory
import com.calsarex.camera.util.WizardPrefs

internal suspend fun loadWizardMemory(wizardPrefs: WizardPrefs, wizardMemory: MutableState<WizardMemory>) {
    wizardMemory.value = wizardPrefs.load()
}
