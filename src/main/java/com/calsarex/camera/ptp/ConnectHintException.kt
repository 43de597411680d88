package com.calsarex.camera.ptp

/**
 * A connection failure carrying a user-facing [hint] and an optional [hintCode]
 * that identifies the hint.
 */
class ConnectHintException(val hint: String, val hintCode: String? = null) : Exception(hint)
