package com.calsarex.camera.ftp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Receives the uploaded file in its own coroutine. */
private fun FtpServer.Session.startStor(scope: CoroutineScope, name: String, expectedSize: Long) =
    scope.launch { receive(name, expectedSize) }
