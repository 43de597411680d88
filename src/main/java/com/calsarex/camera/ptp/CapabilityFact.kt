package com.calsarex.camera.ptp

/** Whether a model is known to have a capability; UNVERIFIED when not confirmed either way. */
enum class CapabilityFact { YES, NO, UNVERIFIED }
