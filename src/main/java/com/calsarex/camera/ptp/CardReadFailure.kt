/*
 * Keeps previously read items alongside the error that interrupted reading.
 */
package com.calsarex.camera.ptp

data class CardReadFailure<T>(
    val retainedItems: List<T>,
    val cause: Throwable,
)
