@file:JvmName("FtpConfigStoreKt")

package com.calsarex.camera.ftp

import android.content.Context
import android.util.Log

import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

// A corrupt file is replaced with empty preferences.
internal val Context.ftpDataStore by preferencesDataStore(
    name = "ftp_config",
    corruptionHandler = ReplaceFileCorruptionHandler { e ->
        Log.e("FtpConfigStore", "FTP DataStore was corrupt; using safe defaults", e)
        // After a reset, load() returns null and presets are empty until they are saved again.
        emptyPreferences()
    },
)
