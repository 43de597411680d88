package com.calsarex.camera.ptp

/** Plans how pending handles are confirmed after a reconnect. */
object ReconnectConfirmPolicy {
    /** Declines every pending object. */
    fun declineAll(pending: Set<Long>): Set<Long> = pending.toSet()

    /** Splits [pending] into handles to upload and handles to confirm without upload. */
    fun partition(pending: Set<Long>, uploadableHandles: Set<Long>): ReconnectConfirmSplit {
        // Every pending handle lands in exactly one of the two sets, in pending's order.
        // Uploadable handles that are not pending are ignored, and an empty pending set gives two
        // empty sets.
        val toUpload = pending.filterTo(LinkedHashSet()) { it in uploadableHandles }
        val confirmWithoutUpload = pending.filterTo(LinkedHashSet()) { it !in uploadableHandles }
        return ReconnectConfirmSplit(toUpload, confirmWithoutUpload)
    }
}
