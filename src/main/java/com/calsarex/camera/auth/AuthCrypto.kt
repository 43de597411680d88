package com.calsarex.camera.auth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.security.Key
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Envelope encryption for the auth values persisted to the token DataStore
 * (the PKCE `code_verifier`, the access token and the refresh token).
 *
 * Scheme: AES-256-GCM, key generated inside the Android Keystore, IV
 * prepended to the ciphertext, the pair base64-encoded behind the versioned
 * `enc1:` prefix. A value this module cannot open is reported absent (the
 * user signs in again), never handed back garbled.
 */
class AuthCrypto(
    private val keyProvider: () -> SecretKey = ::keystoreKey,
) {
    /** Whether [value] carries the sealed form produced by [seal]. */
    fun isSealed(value: String): Boolean = value.startsWith(PREFIX)

    /**
     * Encrypt [plain]. Throws if the Keystore refuses the operation — the
     * caller decides the fallback.
     */
    fun seal(plain: String): String {
        // Initialising without parameters lets the provider choose a fresh IV for every seal; one
        // IV must never be reused under the same GCM key.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keyProvider())
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // Layout is IV then ciphertext with the 16-byte tag: 10 plaintext bytes give 12 + 10 + 16
        // = 38 bytes, i.e. 52 base64 characters after the prefix.
        val combined = iv + ciphertext
        return PREFIX + Base64.getEncoder().encodeToString(combined)
    }

    /**
     * Decrypt a value produced by [seal]. Returns null — never the raw
     * garbage, never an exception — when the value is malformed, the key is
     * gone, or the ciphertext fails authentication: absent means signed out.
     * An unsealed value also yields null; callers pass legacy plaintext
     * through themselves.
     */
    fun open(stored: String): String? {
        if (!isSealed(stored)) return null
        return try {
            val combined = Base64.getDecoder().decode(stored.removePrefix(PREFIX))
            // At IV_LEN bytes or fewer there is no ciphertext; shorter-than-tag ciphertext still
            // throws in doFinal and lands in the catch.
            if (combined.size <= IV_LEN) return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                keyProvider(),
                GCMParameterSpec(TAG_BITS, combined.copyOfRange(0, IV_LEN)),
            )
            // doFinal checks the tag, so a wrong key or any altered byte throws instead of
            // returning text.
            String(cipher.doFinal(combined.copyOfRange(IV_LEN, combined.size)), Charsets.UTF_8)
        } catch (t: Throwable) {
            // A throwable here means "signed out", nothing more: bad key,
            // truncated blob, Keystore hiccup — all equally unrecoverable.
            Log.w(TAG, "sealed auth value failed to decrypt — treating as signed out", t)
            null
        }
    }

    private companion object {
        const val TAG = "AuthCrypto"
        const val KEYSTORE = "AndroidKeyStore"
        /**
         * Renaming the alias creates a fresh key, and every existing sealed value then opens to
         * null, i.e. signed out.
         */
        const val KEY_ALIAS = "calsarex_auth_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * TokenStore passes unprefixed values through as plaintext, so changing the prefix would
         * hand old sealed blobs back as tokens.
         */
        const val PREFIX = "enc1:"
        /**
         * open slices the IV at this offset; it must match the IV length the cipher returns in
         * seal.
         */
        const val IV_LEN = 12
        const val TAG_BITS = 128

        /** The single app-wide auth key, created on first use. */
        fun keystoreKey(): SecretKey {
            // The AndroidKeyStore must be loaded with a null parameter before entries can be read.
            val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            (store.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)
                ?.let { return it.secretKey }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build(),
            )
            return generator.generateKey()
        }
    }
}
