package com.calsarex.camera.ftp

import android.util.Log
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Closes the server socket once the usable IPv4 address no longer matches [host]. */
private suspend fun FtpServer.watchUsableIpv4(scope: CoroutineScope, host: String, ss: ServerSocket) {
    while (scope.isActive) {
        delay(10_000)
        val usable = usableIpv4()
        // A null address also differs from host and closes the socket; the watchdog then stops
        // after one close attempt.
        if (usable?.hostAddress != host) {
            try { ss.close() } catch (e: Throwable) { Log.w("FtpServer", "FTP watchdog close failed", e) }
            return
        }
    }
}
