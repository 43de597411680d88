/*
 * Passes the id, observed FTP input stream, a fixed 209_715_200 argument and the size hint to the
 * spill store.
 */
package com.calsarex.camera.net

import com.calsarex.camera.ftp.FtpProtocol

internal suspend fun UploadManager.spillStream(
    id: String,
    observed: FtpProtocol.ObservedInputStream,
    sizeHint: Long,
) = spill.putStream(id, observed, 209_715_200L, sizeHint)
