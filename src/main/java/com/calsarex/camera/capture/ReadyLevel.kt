package com.calsarex.camera.capture

/**
 * Readiness of one check. Declared from best to worst: [Readiness.overall] takes the highest
 * ordinal as the worst level.
 */
enum class ReadyLevel { OK, WARN, ACTION }
