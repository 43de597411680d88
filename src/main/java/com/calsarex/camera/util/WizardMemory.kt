package com.calsarex.camera.util

/**
 * As a data class, equality and copy() cover all fields, including pathStates.
 */
data class WizardMemory(
    val brand: String?,
    val model: String?,
    val lastMethod: String?,
    val lastSuccessAt: Long?,
    val pathStates: Map<String, SetupPathState>
)
