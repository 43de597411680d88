package com.calsarex.camera.net

import kotlinx.serialization.Serializable

/** Serializable tally of upload outcomes. */
@Serializable
internal data class LedgerTally(
    val uploaded: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
)
