/*
 * Holds the outcome of the version check, which stays at Checking until a check resolves.
 */
package com.calsarex.camera.net

/** UI state for the app-update hint. */
sealed interface AppUpdateState {
    data object Checking : AppUpdateState
    data object Current : AppUpdateState
    /**
     * required is true only when the installed version code is below minimumVersionCode.
     */
    data class Available(val release: CameraAppVersion, val required: Boolean) : AppUpdateState
    /**
     * Set on any failure to fetch or parse the version.
     */
    data object Unavailable : AppUpdateState
}
