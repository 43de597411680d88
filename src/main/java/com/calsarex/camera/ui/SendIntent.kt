package com.calsarex.camera.ui

/** How the photographer wants photos to arrive: live while shooting, after, or from this phone. */
enum class SendIntent { LIVE, AFTER, PHONE }

/** The connect wizard's name for the same choice. */
typealias Intent = SendIntent
