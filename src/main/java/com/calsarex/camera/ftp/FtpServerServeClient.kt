package com.calsarex.camera.ftp

import java.net.Socket

/** Runs one control session, counting it in [FtpServer.activeSessions] while it lasts. */
private suspend fun FtpServer.serveClient(client: Socket, user: String, pass: String) {
    activeSessions.incrementAndGet()
    // finally keeps the count balanced even when the session throws.
    try { Session(client, user, pass).run() } finally { activeSessions.decrementAndGet() }
}
