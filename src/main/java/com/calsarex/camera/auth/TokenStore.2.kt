package com.calsarex.camera.auth

import android.content.Context
import android.util.Log
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.authStore by preferencesDataStore(
    name = "calsarex_auth",
    corruptionHandler = ReplaceFileCorruptionHandler { error ->
        Log.e("TokenStore", "auth DataStore was corrupt; signing out safely", error)
        // Replacing the corrupt file with empty preferences drops every stored token, so the app
        // reads as signed out.
        emptyPreferences()
    },
)
