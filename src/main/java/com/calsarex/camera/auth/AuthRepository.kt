package com.calsarex.camera.auth

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import com.calsarex.camera.Config
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Google OAuth (PKCE) sign-in against Supabase GoTrue, plus token storage and lifecycle.
 *
 * Flow:
 *  1. [beginGoogleSignIn] generates a PKCE pair, stashes the verifier and opens the Chrome Custom
 *     Tab pointed at Supabase's hosted `/auth/v1/authorize`.
 *  2. Google redirects to GoTrue, which redirects to [Config.authRedirect] with `?code=…`.
 *  3. [completeSignIn] swaps that `code` + verifier for tokens.
 */
class AuthRepository(context: Context) {

    sealed interface AuthState {
        data object Loading : AuthState

        data object SignedOut : AuthState

        data class SignedIn(val email: String?) : AuthState
    }

    class AuthRejectedException(val code: Int, message: String) : IOException(message)

    private val store = TokenStore(context.applicationContext)
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    // Serializes refresh attempts across concurrent callers.
    private val refreshLock = Mutex()
    private val http =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

    /**
     * Stays Loading until restore or a sign-in call sets a definite state.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** Loads any persisted session so the UI can skip sign-in on subsequent launches. */
    suspend fun restore() {
        val session = store.load()
        _state.value = if (session == null) AuthState.SignedOut else AuthState.SignedIn(session.email)
    }

    /** Launches the Chrome Custom Tab for Google sign-in. */
    suspend fun beginGoogleSignIn(context: Context) {
        // 64 random bytes encode to 86 unpadded base64url characters, inside the 43 to 128
        // characters PKCE allows for a verifier.
        val verifier = randomUrlSafe(64)
        // Saved before the tab opens so completeSignIn can pair it with the code that arrives on
        // the redirect.
        store.saveVerifier(verifier)
        val challenge = s256(verifier)

        val authorize =
            Uri.parse("${Config.supabaseUrl}/auth/v1/authorize").buildUpon()
                .appendQueryParameter("provider", "google")
                .appendQueryParameter("redirect_to", Config.authRedirect)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "s256")
                .build()

        // Custom Tab with the page title shown.
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, authorize)
    }

    /** Exchanges the redirect's `code` for a session. Returns true on success. */
    suspend fun completeSignIn(uri: Uri): Boolean {
        val code = uri.getQueryParameter("code") ?: return false
        // Without a stored verifier the code cannot be exchanged, so this returns false without a
        // network call.
        val verifier = store.takeVerifier() ?: return false
        return try {
            val body = buildJsonObject {
                put("auth_code", code)
                put("code_verifier", verifier)
            }
            val session = tokenRequest(grantType = "pkce", body = body)
            store.save(session)
            _state.value = AuthState.SignedIn(session.email)
            true
        } catch (t: Throwable) {
            // Only the message is logged. The code and verifier stay out of the log.
            Log.w(TAG, "OAuth code exchange failed: ${t.message}")
            false
        }
    }

    /** Returns a valid access token, refreshing it first if it expires within the next 60s. */
    suspend fun freshAccessToken(): String? = refreshLock.withLock {
        // Loaded inside the lock, so a caller that waited behind a refresh sees the newly saved
        // session rather than the spent refresh token.
        val session = store.load() ?: return@withLock null
        val nowSec = System.currentTimeMillis() / 1000
        // Refresh once 60 seconds or less remain, so a token is not handed out just before it
        // expires. With expiresAt 1000 and now 950, 50 is not over 60, so this refreshes.
        if (session.expiresAtEpochSec - nowSec > 60L) return@withLock session.accessToken
        refreshOrKeepSession(session.refreshToken)
    }

    /**
     * Forces a refresh from the stored refresh token, ignoring the cached access token's expiry.
     * Same lock + stored-token contract as [freshAccessToken]; only the refresh itself is forced.
     */
    suspend fun forceRefresh(): String? = refreshLock.withLock {
        val session = store.load() ?: return@withLock null
        refreshOrKeepSession(session.refreshToken)
    }

    /** Email + password sign-in. Failures are returned as a failed [Result]. */
    suspend fun signInWithPassword(email: String, password: String): Result<Unit> {
        // Network, HTTP and parse failures all end up in the returned Result instead of
        // propagating.
        return kotlin.runCatching {
            val body = buildJsonObject {
                put("email", email)
                put("password", password)
            }
            val session = tokenRequest(grantType = "password", body = body)
            store.save(session)
            _state.value = AuthState.SignedIn(session.email)
        }
    }

    suspend fun signOut() {
        // Clears storage before publishing SignedOut, so state observers never see SignedOut while
        // a session is still stored.
        store.clear()
        _state.value = AuthState.SignedOut
    }

    // ---- internals ----

    /**
     * Keeps the single-use refresh token until Supabase returns a replacement, so a network hiccup
     * does not strand an otherwise valid session. Returns the new access token, or null.
     */
    private suspend fun refreshOrKeepSession(refreshToken: String): String? {
        try {
            val refreshed = tokenRequest(
                grantType = "refresh_token",
                body = buildJsonObject { put("refresh_token", refreshToken) },
            )
            store.save(refreshed)
            return refreshed.accessToken
        } catch (t: Throwable) {
            // A transient failure returns null but leaves the stored session and the current state
            // as they are. Only SESSION_OVER clears the store and falls through to SignedOut
            // below.
            when (AuthFailures.refreshOutcome(t)) {
                RefreshOutcome.SESSION_OVER -> {
                    Log.w(TAG, "refresh token rejected by the auth server; signing out")
                    store.clear()
                }
                RefreshOutcome.RETRY_LATER -> {
                    // Transient failure: keep the session.
                    Log.w(TAG, "token refresh failed transiently; keeping the session", t)
                    return null
                }
            }
        }
        // Reached only after SESSION_OVER. A successful refresh or a transient failure returns
        // earlier.
        _state.value = AuthState.SignedOut
        return null
    }

    private suspend fun tokenRequest(grantType: String, body: JsonObject): TokenStore.Session =
        withContext(Dispatchers.IO) {
            val req =
                Request.Builder()
                    .url("${Config.supabaseUrl}/auth/v1/token?grant_type=$grantType")
                    .header("apikey", Config.supabaseAnonKey)
                    .header("Authorization", "Bearer ${Config.supabaseAnonKey}")
                    .post(body.toString().toRequestBody(jsonMedia))
                    .build()
            // use closes the response even when this block throws.
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // GoTrue error envelopes carry some of: error_description / msg / error.
                    val reason =
                        runCatching {
                            // Wrapped in runCatching so a non-JSON error body or one with none of
                            // the keys falls back to "auth <status>".
                            val err = json.parseToJsonElement(text).jsonObject
                            (
                                err["error_description"]?.jsonPrimitive?.contentOrNull
                                    ?: err["msg"]?.jsonPrimitive?.contentOrNull
                                    ?: err["error"]?.jsonPrimitive?.contentOrNull
                                )
                        }.getOrNull() ?: "auth ${resp.code}"
                    throw AuthFailures.tokenFailure(resp.code, reason)
                }
                val root = json.parseToJsonElement(text).jsonObject
                // A missing token throws before a Session is built, so a partial session is never
                // saved.
                val access = root["access_token"]?.jsonPrimitive?.contentOrNull ?: throw IOException("no access_token")
                val refresh = root["refresh_token"]?.jsonPrimitive?.contentOrNull ?: throw IOException("no refresh_token")
                val nowSec = System.currentTimeMillis() / 1000
                // Prefer the server's absolute expiry. Otherwise add expires_in to now, defaulting
                // to 3600. With now 1000 and expires_in 3600, expiresAt is 4600.
                val expiresAt =
                    root["expires_at"]?.jsonPrimitive?.longOrNull
                        ?: (nowSec + (root["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600L))
                val email = root["user"]?.jsonObject?.get("email")?.jsonPrimitive?.contentOrNull
                TokenStore.Session(access, refresh, expiresAt, email)
            }
        }

    private fun s256(verifier: String): String {
        // S256 challenge: base64url of the SHA-256 of the verifier's UTF-8 bytes, unpadded. The
        // 32-byte digest becomes 43 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private fun randomUrlSafe(bytes: Int): String {
        val buf = ByteArray(bytes)
        SecureRandom().nextBytes(buf)
        return Base64.encodeToString(buf, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private companion object {
        const val TAG = "AuthRepository"
    }
}
