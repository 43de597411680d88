package com.calsarex.camera.push

import android.content.Context
import android.util.Log
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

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

/**
 * Remembers an FCM token that is not yet registered, so it can be sent once the camera signs in.
 * Backed by a Preferences DataStore in its own "push_prefs" file.
 */
class PushTokenStore(context: Context) {
    /**
     * The application context keeps the store from holding on to a shorter-lived context.
     */
    private val ds = context.applicationContext.pushPrefsDataStore

    suspend fun clear() {
        ds.edit { it.remove(KEY_PENDING_TOKEN) }
    }

    /** The stored not-yet-registered FCM token, or null when none is waiting. */
    suspend fun pending(): String? =
        ds.data.first()[KEY_PENDING_TOKEN]

    suspend fun savePending(token: String) {
        // An unregisterable token is ignored, leaving any earlier stored token in place.
        if (!PushRegistration.isRegisterable(token)) return
        ds.edit { it[KEY_PENDING_TOKEN] = token }
    }

    private companion object {
        val KEY_PENDING_TOKEN = stringPreferencesKey("pending_fcm_token")
    }
}
