package com.calsarex.camera.net

import kotlinx.serialization.Serializable

/** Serialized ledger; the current format is version 2. */
@Serializable
internal data class LedgerDocument(
    val version: Int = 2,
    val records: List<PendingRecord> = emptyList(),
    val tallies: Map<String, LedgerTally> = emptyMap(),
    val originHashes: Map<String, List<String>> = emptyMap(),
)
