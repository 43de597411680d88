/*
 * Pairs the two disjoint handle sets that ReconnectConfirmPolicy.partition returns.
 */
package com.calsarex.camera.ptp

data class ReconnectConfirmSplit(
    val toUpload: Set<Long>,
    val confirmWithoutUpload: Set<Long>,
)
