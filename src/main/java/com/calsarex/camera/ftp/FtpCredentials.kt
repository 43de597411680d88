package com.calsarex.camera.ftp

/**
 * Host, port and login for an FTP server.
 */
data class FtpCredentials(val host: String, val port: Int, val user: String, val password: String)
