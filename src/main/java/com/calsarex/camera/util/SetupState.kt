package com.calsarex.camera.util

/** One snapshot of [SetupPrefs]. */
data class SetupState(
    val onboardingDone: Boolean,
    val otgHintShown: Boolean,
    val usbTetherProven: Boolean,
)
