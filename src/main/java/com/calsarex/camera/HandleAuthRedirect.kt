/*
 * Turns an OAuth redirect URI into either a completed sign-in or a login error. The checks run in
 * order: a provider error, then a missing code, then a failed completeSignIn. Any of these shows a
 * message and stops.
 */
package com.calsarex.camera

import android.net.Uri
import android.util.Log

import com.calsarex.camera.util.LangStore

internal suspend fun handleAuthRedirect(viewModel: MainViewModel, uri: Uri) {
    // The error parameter is preferred, and error_description is read only when error is absent.
    val providerError = uri.getQueryParameter("error")
        ?: uri.getQueryParameter("error_description")
    // Messages are in Telugu only when the cached language equals "te", and in English for any
    // other value.
    val telugu = LangStore.cached == "te"
    if (providerError != null) {
        // The provider's error text itself is not logged.
        Log.w("MainViewModel", "OAuth provider returned an error")
        viewModel.setLoginError(
            if (telugu) "Google సైన్-ఇన్ ఈ యాప్‌కు తిరిగి రాలేకపోయింది. ఈమెయిల్, పాస్‌వర్డ్‌తో సైన్ ఇన్ చేయండి."
            else "Google sign-in could not return to the app. Sign in with your email and password instead.",
        )
        return
    }
    val code = uri.getQueryParameter("code")
    if (code == null) {
        Log.w("MainViewModel", "OAuth redirect carried no code")
        viewModel.setLoginError(
            if (telugu) "సైన్-ఇన్ పూర్తి కాలేదు. మళ్లీ ప్రయత్నించండి, లేదా ఈమెయిల్‌తో సైన్ ఇన్ చేయండి."
            else "Sign-in didn't complete. Try again, or sign in with your email.",
        )
        return
    }
    // The whole URI goes to completeSignIn, not just the code. A false result shows the same
    // message as a missing code.
    if (viewModel.auth.completeSignIn(uri)) {
        viewModel.loadEvents()
        // Retry pending uploads now that a session exists.
        viewModel.uploads.retryPending()
    } else {
        viewModel.setLoginError(
            if (telugu) "సైన్-ఇన్ పూర్తి కాలేదు. మళ్లీ ప్రయత్నించండి, లేదా ఈమెయిల్‌తో సైన్ ఇన్ చేయండి."
            else "Sign-in didn't complete. Try again, or sign in with your email.",
        )
    }
}
