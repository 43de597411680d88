/*
 * Checks two parts of the sign-in code. The first is how a token endpoint's HTTP status becomes a
 * failure, and whether that failure ends the session or waits for a retry. The second is that
 * sealing stored tokens with an AES key round-trips and opens nothing it did not seal itself.
 */
package com.calsarex.camera.auth

import java.io.IOException
import java.util.Base64
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    /**
     * A fresh random 256-bit AES key on each call, so two calls give keys that cannot open each
     * other's values.
     */
    private fun aesKey() = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    @Test
    fun onlyNonRetryableClientErrorsEndTheSession() {
        // Client errors 400, 401, 403 and 422 each become the rejection exception and map to
        // SESSION_OVER.
        for (code in listOf(400, 401, 403, 422)) {
            val failure = AuthFailures.tokenFailure(code, "rejected")
            assertTrue(failure is AuthRepository.AuthRejectedException)
            assertEquals(RefreshOutcome.SESSION_OVER, AuthFailures.refreshOutcome(failure))
        }
        // Timeout (408), rate limit (429) and server errors (500, 503) stay retryable, and a plain
        // IOException, as when offline, is handled the same way.
        for (code in listOf(408, 429, 500, 503)) {
            val failure = AuthFailures.tokenFailure(code, "later")
            assertFalse(failure is AuthRepository.AuthRejectedException)
            assertEquals(RefreshOutcome.RETRY_LATER, AuthFailures.refreshOutcome(failure))
        }
        assertEquals(RefreshOutcome.RETRY_LATER, AuthFailures.refreshOutcome(IOException("offline")))
    }

    @Test
    fun cryptoOpensOnlyItsOwnIntactValues() {
        val key = aesKey()
        val crypto = AuthCrypto { key }
        val sealed = crypto.seal("refresh-token")
        assertTrue(crypto.isSealed(sealed))
        assertEquals("refresh-token", crypto.open(sealed))

        // Plaintext, a changed byte, a blob with no ciphertext, bad base64 and another key: all absent.
        assertNull(crypto.open("refresh-token"))
        // Strips the prefix and flips the lowest bit of the last byte, so the blob still decodes
        // as base64 but no longer matches what was sealed.
        val raw = Base64.getDecoder().decode(sealed.removePrefix("enc1:"))
        raw[raw.size - 1] = (raw[raw.size - 1].toInt() xor 1).toByte()
        assertNull(crypto.open("enc1:" + Base64.getEncoder().encodeToString(raw)))
        assertNull(crypto.open("enc1:" + Base64.getEncoder().encodeToString(ByteArray(12))))
        assertNull(crypto.open("enc1:%%%"))
        val other = aesKey()
        assertNull(AuthCrypto { other }.open(sealed))
    }
}
