package com.calsarex.camera.ptp

import com.calsarex.camera.capture.CapturedPhoto

/**
 * Pure decision logic for "auto-connect to a locked camera". Kept separate
 * from the transport/UI so it's reasoned about and unit-tested in isolation.
 */
object AutoConnectPolicy {

    /**
     * Auto-connect requires proof the phone is tethered to the camera over
     * USB: only a photo that arrived via USB counts.
     */
    fun provesUsbTether(source: CapturedPhoto.Source): Boolean = source == CapturedPhoto.Source.USB

    /**
     * Whether the browser should automatically attempt to connect right
     * now, given the current state. Only idle, disconnected or errored
     * states allow a new attempt; any in-progress or connected state does not.
     *
     * @param suppressed true while auto-connect is suppressed.
     */
    fun shouldAutoConnect(
        enabled: Boolean,
        usbTethered: Boolean,
        cameraPresent: Boolean,
        status: CameraBrowser.Status,
        suppressed: Boolean,
    ): Boolean {
        // Every check must pass before status is consulted; any single false blocks the attempt.
        if (!enabled) return false
        if (!usbTethered) return false
        if (!cameraPresent) return false
        if (suppressed) return false
        // This when has no else branch, so any new Status value will not compile until it is
        // placed in one of the two groups.
        return when (status) {
            // ERROR allows another attempt whenever the other checks still pass.
            CameraBrowser.Status.IDLE,
            CameraBrowser.Status.DISCONNECTED,
            CameraBrowser.Status.ERROR,
            -> true
            CameraBrowser.Status.CONNECTING,
            CameraBrowser.Status.LOADING,
            CameraBrowser.Status.READY,
            CameraBrowser.Status.WORKING,
            -> false
        }
    }
}
