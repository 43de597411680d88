package com.calsarex.camera.net

/**
 * Result of streaming media to a spill file while hashing it: the byte count
 * and the hex SHA-256 of those bytes.
 */
data class SpilledStream(val sizeBytes: Long, val sha256Hex: String)
