@file:JvmName("LangStoreKt")

package com.calsarex.camera.util

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.langDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "lang_config",
    corruptionHandler = ReplaceFileCorruptionHandler { corruption ->
        Log.e("LangStore", "language DataStore was corrupt; using English", corruption)
        // A corrupt file is replaced with empty preferences, so lang falls back to "en" instead of
        // the read failing.
        emptyPreferences()
    },
)
