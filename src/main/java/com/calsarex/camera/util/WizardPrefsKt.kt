package com.calsarex.camera.util

import android.content.Context
import android.util.Log
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Store for the wizard state. If the file is unreadable, it is replaced by empty preferences and
 * the corruption is logged, so every method falls back to [SetupPathState.UNTRIED].
 */
internal val Context.wizardPrefsDataStore by preferencesDataStore(
    name = "wizard_prefs",
    corruptionHandler = ReplaceFileCorruptionHandler { corruption ->
        Log.e("WizardPrefs", "wizard preferences were corrupt; resetting", corruption)
        // All values are discarded, so load returns a null brand, model and method, and UNTRIED
        // for every path.
        emptyPreferences()
    },
)
