package com.calsarex.camera.push

import android.content.Context
import android.util.Log
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The token store's DataStore. A corrupt file is logged and replaced with empty preferences instead
 * of failing every read; the lost token comes back with the next token refresh.
 */
internal val Context.pushPrefsDataStore by preferencesDataStore(
    name = "push_prefs",
    corruptionHandler = ReplaceFileCorruptionHandler { corruption ->
        Log.e("PushTokenStore", "push DataStore was corrupt; token will re-register on next refresh", corruption)
        // After a reset, pending() returns null until the next savePending.
        emptyPreferences()
    },
)
