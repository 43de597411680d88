package com.calsarex.camera.capture

import com.calsarex.camera.ftp.FtpServer
import com.calsarex.camera.ptp.CameraBrowser

/**
 * Pure policy for the capture foreground service, kept out of the service class.
 */
object CaptureServiceLifecycle {
    /**
     * After a camera or FTP ERROR the service is kept alive for this long instead
     * of stopping immediately.
     */
    const val ERROR_GRACE_MS = 10L * 60_000L

    /** Outcome of re-evaluating "should the service still be running?". */
    data class IdleDecision(
        /** Stop the service now. */
        val stop: Boolean,
        /** If not stopping yet, re-check the grace after this many ms; null = no re-check. */
        val recheckAfterMs: Long? = null,
        /** Tell the user that FTP is waiting. */
        val notifyFtpWaiting: Boolean = false,
    )

    /**
     * Is there a live source (FTP listening, camera ready or working)?
     *
     * A disconnected tethered camera also counts as a live source.
     */
    fun isSourceLive(camera: CameraBrowser.Status, ftp: FtpServer.State): Boolean =
        ftp == FtpServer.State.LISTENING ||
            camera == CameraBrowser.Status.READY ||
            camera == CameraBrowser.Status.WORKING ||
            camera == CameraBrowser.Status.DISCONNECTED

    /**
     * Should foreground work be started/resumed for these camera/FTP states?
     */
    fun shouldEnsureRunning(
        camera: CameraBrowser.Status,
        ftp: FtpServer.State,
    ): Boolean = isSourceLive(camera, ftp) ||
        camera == CameraBrowser.Status.CONNECTING ||
        camera == CameraBrowser.Status.LOADING

    /**
     * True only when no source is live, the camera is not connecting or loading, and the camera or
     * FTP reports ERROR. DISCONNECTED counts as live, so it never enters the grace.
     */
    fun isGraceError(camera: CameraBrowser.Status, ftp: FtpServer.State): Boolean {
        if (isSourceLive(camera, ftp)) return false
        return camera != CameraBrowser.Status.CONNECTING &&
            camera != CameraBrowser.Status.LOADING &&
            // Camera error or FTP error.
            (camera == CameraBrowser.Status.ERROR || ftp == FtpServer.State.ERROR)
    }

    /**
     * Decide whether the service should stop now given the aggregated source
     * states and transfer activity. [errorSince] is when the current error grace
     * began, or null (then the grace counts from [now]). Pure and unit-testable.
     */
    fun decideIdle(
        camera: CameraBrowser.Status,
        ftp: FtpServer.State,
        busy: Boolean,
        stopping: Boolean,
        errorSince: Long?,
        now: Long,
        graceMs: Long = ERROR_GRACE_MS,
    ): IdleDecision {
        // Any live source or in-flight transfer keeps the session.
        if (busy || isSourceLive(camera, ftp)) return IdleDecision(stop = false)
        // Camera is connecting/loading — let it finish.
        if (camera == CameraBrowser.Status.CONNECTING || camera == CameraBrowser.Status.LOADING) {
            return IdleDecision(stop = false)
        }
        // Error state: keep running until the grace window has elapsed.
        if (isGraceError(camera, ftp)) {
            // A null errorSince gives an elapsed time of 0, so the full grace remains.
            // coerceAtLeast keeps a future errorSince from pushing remaining above graceMs. With
            // the default 600000 ms and an error 120000 ms ago, the recheck fires in 480000 ms.
            val elapsed = (now - (errorSince ?: now)).coerceAtLeast(0)
            val remaining = graceMs - elapsed
            if (remaining > 0) {
                return IdleDecision(stop = false, recheckAfterMs = remaining, notifyFtpWaiting = false)
            }
            // The FTP-waiting notice is only asked for when FTP itself errored and the service is
            // not already stopping on its own.
            return IdleDecision(
                stop = true,
                notifyFtpWaiting = ftp == FtpServer.State.ERROR && !stopping,
            )
        }
        // No camera/FTP source, no transfer: normal idle stop.
        return IdleDecision(stop = stopping)
    }
}
