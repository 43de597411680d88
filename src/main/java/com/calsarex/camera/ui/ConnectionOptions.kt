package com.calsarex.camera.ui

/** Independent toggles for how the camera connects. */
data class ConnectionOptions(
    val cable: Boolean,
    val autoSend: Boolean,
    val cameraWifi: Boolean,
    val phonePhotos: Boolean,
    val phonePhotosFirst: Boolean,
    val addAnotherCamera: Boolean,
) {
    /**
     * True if any camera link is on; the phone photo and extra camera flags don't count.
     */
    val anyCamera: Boolean get() = cable || autoSend || cameraWifi
}
