/*
 * Pairs a card object handle with its PTP object info.
 */
package com.calsarex.camera.ptp

data class CardCatalogEntry(
    val handle: Long,
    val info: PtpObjectInfo,
)
