/*
 * Opens the spill store's stored entry for an id by delegating to the upload manager's spill.
 */
package com.calsarex.camera.net

internal suspend fun UploadManager.openInput(id: String) = spill.open(id)
