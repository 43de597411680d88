package com.calsarex.camera.ftp

import android.content.Context
import android.util.Log

import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.first

// A corrupt file is replaced with empty preferences.
internal val Context.ftpDataStore by preferencesDataStore(
    name = "ftp_config",
    corruptionHandler = ReplaceFileCorruptionHandler { e ->
        Log.e("FtpConfigStore", "FTP DataStore was corrupt; using safe defaults", e)
        // After a reset, load() returns null and presets are empty until they are saved again.
        emptyPreferences()
    },
)

/**
 * Persists the FTP credentials and presets in their own DataStore file.
 */
class FtpConfigStore(context: Context) {

    private val dataStore = context.applicationContext.ftpDataStore

    /** The saved credentials, or `null` when either field is missing or blank. */
    suspend fun load(): Pair<String, String>? {
        val prefs = dataStore.data.first()
        val user = prefs[KEY_USER]
        val pass = prefs[KEY_PASS]
        // A user saved without a password, or the reverse, counts as no credentials.
        return if (!user.isNullOrBlank() && !pass.isNullOrBlank()) Pair(user, pass) else null
    }

    suspend fun save(user: String, password: String) {
        // Both keys are written in one edit, so a reader never sees only one of them updated.
        dataStore.edit { prefs ->
            prefs[KEY_USER] = user
            prefs[KEY_PASS] = password
        }
    }

    /**
     * The saved presets, persisted as one comma-separated preference; blank entries are dropped.
     */
    suspend fun loadPresets(): List<String> {
        val raw = dataStore.data.first()[KEY_PRESETS] ?: return emptyList()
        // A code containing a comma would load back as two entries.
        return raw.split(',').filter { it.isNotBlank() }
    }

    suspend fun savePresets(codes: List<String>) {
        dataStore.edit { prefs -> prefs[KEY_PRESETS] = codes.joinToString(",") }
    }

    companion object {
        val KEY_USER = stringPreferencesKey("ftp_user")
        val KEY_PASS = stringPreferencesKey("ftp_pass")
        val KEY_PRESETS = stringPreferencesKey("ftp_presets")
    }
}
