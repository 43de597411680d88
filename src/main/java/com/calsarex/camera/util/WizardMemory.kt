package com.calsarex.camera.util

/**
 * As a data class, equality and copy() cover all fields, including pathStates.
 */
data class WizardMemory(
    val brand: String? = null,
    val model: String? = null,
    val lastMethod: String? = null,
    val lastSuccessAt: Long? = null,
    val pathStates: Map<String, SetupPathState> = emptyMap(),
    /** False once the photographer asked not to be shown the wizard again. */
    val showDontShowAgain: Boolean = true,
)
