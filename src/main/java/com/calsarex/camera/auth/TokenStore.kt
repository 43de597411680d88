package com.calsarex.camera.auth

import android.content.Context
import android.util.Log
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** Session persistence: tokens, expiry and the in-flight PKCE verifier. */
class TokenStore(
    private val context: Context,
    private val crypto: AuthCrypto = AuthCrypto(),
) {

    data class Session(
        val accessToken: String,
        val refreshToken: String,
        val expiresAtEpochSec: Long,
        val email: String?,
    )

    suspend fun load(): Session? {
        val prefs = context.authStore.data.first()
        return prefs[ACCESS]?.let { storedAccess ->
            val storedRefresh = prefs[REFRESH] ?: return@let null
            // One token that fails to decrypt makes the whole session absent, i.e. signed out.
            val access = unwrap(storedAccess) ?: return@let null
            val refresh = unwrap(storedRefresh) ?: return@let null
            Session(
                accessToken = access,
                refreshToken = refresh,
                expiresAtEpochSec = prefs[EXPIRES_AT] ?: 0L,
                email = prefs[EMAIL],
            ).also { session ->
                // Values stored in plaintext are still valid sessions:
                // return them, but rewrite them sealed right away.
                if (!crypto.isSealed(storedAccess) || !crypto.isSealed(storedRefresh)) {
                    // save seals again; if the Keystore still fails, values stay plaintext and
                    // this rewrite repeats on every load.
                    save(session)
                }
            }
        }
    }

    suspend fun save(session: Session) {
        context.authStore.edit { p ->
            p[ACCESS] = sealOrPlain(session.accessToken)
            p[REFRESH] = sealOrPlain(session.refreshToken)
            p[EXPIRES_AT] = session.expiresAtEpochSec
            // A null email removes the key so an earlier account's email does not linger.
            if (session.email != null) p[EMAIL] = session.email else p.remove(EMAIL)
        }
    }

    /**
     * The PKCE verifier is not cleared here; only takeVerifier removes it.
     */
    suspend fun clear() {
        context.authStore.edit {
            it.remove(ACCESS)
            it.remove(REFRESH)
            it.remove(EXPIRES_AT)
            it.remove(EMAIL)
        }
    }

    suspend fun saveVerifier(verifier: String) = context.authStore.edit {
        it[VERIFIER] = sealOrPlain(verifier)
    }

    suspend fun takeVerifier(): String? {
        // One-shot: an abandoned flow must not leave the secret behind. The
        // wipe removes the ciphertext itself regardless of whether decrypting
        // it succeeds — a value nobody can read anymore must not survive on
        // disk either.
        val stored = context.authStore.data.first()[VERIFIER]
        // Read and wipe are separate edits; the value already read is still returned after
        // removal.
        context.authStore.edit { it.remove(VERIFIER) }
        // A verifier that fails to decrypt returns null, the same as a missing one.
        return stored?.let(::unwrap)
    }

    /**
     * Seal [plain] for storage; when the Keystore is unavailable, store it
     * as-is — the value then rests on the app sandbox and FBE alone.
     */
    private fun sealOrPlain(plain: String): String =
        runCatching { crypto.seal(plain) }
            .getOrElse {
                Log.w(TAG, "sealing failed — storing plaintext (sandbox+FBE still apply)", it)
                // The plaintext fallback passes through unwrap, and load reseals it once sealing
                // works.
                plain
            }

    /**
     * Read back a stored value: sealed values must decrypt (null on failure,
     * i.e. signed out), and legacy plaintext passes through so [load] can
     * reseal it.
     */
    private fun unwrap(stored: String): String? =
        if (crypto.isSealed(stored)) crypto.open(stored) else stored

    private companion object {
        const val TAG = "TokenStore"
        val ACCESS = stringPreferencesKey("access_token")
        val REFRESH = stringPreferencesKey("refresh_token")
        val EXPIRES_AT = longPreferencesKey("expires_at_epoch")
        val EMAIL = stringPreferencesKey("email")
        val VERIFIER = stringPreferencesKey("pkce_verifier")
    }
}

internal val Context.authStore by preferencesDataStore(
    name = "calsarex_auth",
    corruptionHandler = ReplaceFileCorruptionHandler { error ->
        Log.e("TokenStore", "auth DataStore was corrupt; signing out safely", error)
        // Replacing the corrupt file with empty preferences drops every stored token, so the app
        // reads as signed out.
        emptyPreferences()
    },
)
