/*
 * Identifies the attached camera and judges whether it matches a stored identity.
 * compareToPrevious trusts serials first, uses model names only to prove a difference, and
 * otherwise answers UNCERTAIN; observing folds a live PTP model name in.
 */
package com.calsarex.camera.ptp

data class CameraIdentity(
    val vendorId: Int? = null,
    val productId: Int? = null,
    val serial: String? = null,
    val model: String? = null,
) {
    enum class Comparison { SAME, DIFFERENT, UNCERTAIN }

    fun compareToPrevious(previous: CameraIdentity?): Comparison {
        if (previous == null) return Comparison.UNCERTAIN
        val currentSerial = serial.orEmpty().trim()
        val previousSerial = previous.serial.orEmpty().trim()
        // Serial decides only when both sides have one; if either is blank, the check falls
        // through to model names.
        if (currentSerial.isNotBlank() && previousSerial.isNotBlank()) {
            // Serials compare trimmed; null ids on both sides count as equal.
            return if (vendorId == previous.vendorId &&
                productId == previous.productId &&
                currentSerial == previousSerial
            ) {
                Comparison.SAME
            } else {
                Comparison.DIFFERENT
            }
        }
        val currentModel = model.orEmpty().trim()
        val previousModel = previous.model.orEmpty().trim()
        if (currentModel.isNotBlank() && previousModel.isNotBlank()) {
            // Equal models can't tell units apart: "M1" vs "M1" stays UNCERTAIN, while "M1" vs
            // "M2" is DIFFERENT.
            return if (currentModel == previousModel) Comparison.UNCERTAIN else Comparison.DIFFERENT
        }
        return Comparison.UNCERTAIN
    }

    fun observing(info: PtpDeviceInfo?): CameraIdentity {
        val liveModel = info?.model?.trim().orEmpty()
        // A blank live model keeps the stored one rather than erasing it.
        if (liveModel.isBlank()) return this
        return copy(model = info?.model?.trim())
    }
}
