/*
 * Holds an accepted flag and an optional photo id, null when not supplied.
 */
package com.calsarex.camera.net

data class ConfirmUploadResult(val accepted: Boolean, val photoId: String? = null)
