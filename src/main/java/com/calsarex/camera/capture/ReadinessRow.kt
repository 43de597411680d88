/*
 * Pairs one check identifier with its readiness level as an immutable value.
 */
package com.calsarex.camera.capture

data class ReadinessRow(
    val id: CheckId,
    val level: ReadyLevel,
)
