package com.calsarex.camera.util

/** How far one connection method has got on this phone (stored by name in [WizardPrefs]). */
enum class SetupPathState {
    UNTRIED,
    ATTEMPTED,
    VERIFIED_WORKING,
}
