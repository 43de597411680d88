/*
 * Pairs an array of long handle values with a remote-mode flag.
 */
package com.calsarex.camera.ptp

data class CanonStageResult(val handles: LongArray, val remoteMode: Boolean)
