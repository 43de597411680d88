@file:JvmName("SetupPrefsKt")

package com.calsarex.camera.util

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.setupPrefsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "setup_prefs",
    corruptionHandler = ReplaceFileCorruptionHandler { corruption ->
        Log.e("SetupPrefs", "setup preferences were corrupt; resetting", corruption)
        // Every flag then reads as false, as on a first run.
        emptyPreferences()
    },
)
