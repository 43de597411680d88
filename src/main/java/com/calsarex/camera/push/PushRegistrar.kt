package com.calsarex.camera.push

import android.content.Context
import android.util.Log
import com.calsarex.camera.auth.AuthRepository
import com.calsarex.camera.net.ApiClient
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Keeps the server's push-token registration in step with the app's sign-in state and the FCM token.
 *
 * Every new token is stored locally and sent to the server when the camera is signed in. On sign-in
 * the stored token (or, failing that, the current one asked of FCM) is registered. On sign-out the
 * stored token is cleared.
 *
 * Failures are caught and logged, never thrown; a failed registration is tried again on the next
 * sign-in or token refresh.
 */
class PushRegistrar(
    private val context: Context,
    private val api: ApiClient,
    private val auth: AuthRepository,
    private val store: PushTokenStore,
    private val scope: CoroutineScope,
) {
    private companion object {
        const val TAG = "PushRegistrar"
    }

    /** A token arrived — persist it and register it if we're signed in. */
    fun onNewToken(token: String) {
        // Tokens that fail the check are dropped before anything is stored or sent.
        if (!PushRegistration.isRegisterable(token)) return
        scope.launch {
            try {
                // A failed save is only logged, so registration below is still attempted with the
                // in-memory token.
                store.savePending(token)
            } catch (t: Throwable) {
                Log.w(TAG, "could not persist new FCM token", t)
            }
            register(token)
        }
    }

    /**
     * The camera signed in: register the token — the stored one, else a fresh one asked of FCM.
     */
    fun onSignedIn() {
        scope.launch {
            // A failing store read counts as no stored token, so the FCM lookup is tried next.
            val token = runCatching { store.pending() }.getOrNull()
                ?: runCatching { currentToken() }.getOrNull()
            if (PushRegistration.isRegisterable(token)) register(token!!)
        }
    }

    /** Signed out — forget the stored token. */
    fun onSignedOut() {
        scope.launch {
            try {
                store.clear()
            } catch (t: Throwable) {
                Log.w(TAG, "could not clear stored FCM token", t)
            }
        }
    }

    /** Sends the token to the API; a no-op when not signed in. */
    private suspend fun register(token: String) {
        // When not signed in nothing is sent; the stored token is picked up later by onSignedIn.
        if (auth.state.value !is AuthRepository.AuthState.SignedIn) return
        // An exception and a false reply both end as not accepted; nothing propagates to the
        // caller.
        val accepted = runCatching { api.registerPushToken(token) }
            .onFailure { Log.w(TAG, "push token registration failed (${it.javaClass.simpleName}); will retry later") }
            .getOrDefault(false)
        if (!accepted) Log.w(TAG, "push token registration not accepted; will retry later")
    }

    /** FCM's registration token, or null when Firebase is unconfigured / the fetch fails. */
    private suspend fun currentToken(): String? {
        // Without an initialized FirebaseApp there is no token to ask for.
        val apps = FirebaseApp.getApps(context)
        // Returning here avoids calling FirebaseMessaging, which needs an initialized app.
        if (apps.isEmpty()) return null
        return suspendCancellableCoroutine { cont ->
            try {
                val messaging = FirebaseMessaging.getInstance()
                // Each branch of the listener resumes exactly once, so the suspension always ends.
                messaging.token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        cont.resume(task.result)
                    } else {
                        Log.w(TAG, "FCM token fetch failed", task.exception)
                        cont.resume(null)
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "FCM token fetch could not start", t)
                // The guard avoids resuming a second time if the listener already resumed before
                // the throw.
                if (cont.isActive) cont.resume(null)
            }
        }
    }
}
