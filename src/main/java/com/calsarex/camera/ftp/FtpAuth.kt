package com.calsarex.camera.ftp

import java.security.MessageDigest

/**
 * Password verification for FTP logins. Uses [MessageDigest.isEqual]
 * (a constant-time comparison) rather than `==`.
 */
object FtpAuth {

    /**
     * Compares UTF-8 bytes so timing does not depend on where contents first differ.
     */
    fun passwordMatches(input: String, expected: String): Boolean = MessageDigest.isEqual(
        input.toByteArray(Charsets.UTF_8),
        expected.toByteArray(Charsets.UTF_8),
    )
}
