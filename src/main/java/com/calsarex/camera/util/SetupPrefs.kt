/*
 * Keeps three setup flags in a Preferences DataStore named "setup_prefs", and every SetupPrefs
 * reaches the same store through the application context. load reads one snapshot of all three
 * flags into a SetupState, while usbTetherProven follows one flag as it changes. The setters only
 * ever write true, so no flag is cleared here. A key that was never written reads as false.
 */
package com.calsarex.camera.util

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so the delegate holds a single store for this file name, which DataStore
 * needs to avoid two active instances on one file.
 */
internal val Context.setupPrefsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "setup_prefs",
    corruptionHandler = ReplaceFileCorruptionHandler { corruption ->
        Log.e("SetupPrefs", "setup preferences were corrupt; resetting", corruption)
        // Every flag then reads as false, as on a first run.
        emptyPreferences()
    },
)

class SetupPrefs(context: Context) {

    // The application context ties the shared store to the app rather than to one screen.
    private val dataStore: DataStore<Preferences> = context.applicationContext.setupPrefsDataStore

    // Emits again after each change to the store, so a collector sees setUsbTetherProven's write
    // without calling load.
    val usbTetherProven: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_USB_TETHER_PROVEN] ?: false }

    suspend fun load(): SetupState {
        // first() takes the current snapshot and stops collecting, so load returns once instead of
        // observing.
        val prefs = dataStore.data.first()
        return SetupState(
            onboardingDone = prefs[KEY_ONBOARDING_DONE] ?: false,
            otgHintShown = prefs[KEY_OTG_HINT_SHOWN] ?: false,
            usbTetherProven = prefs[KEY_USB_TETHER_PROVEN] ?: false
        )
    }

    suspend fun setOnboardingDone() {
        // edit applies the change as one transaction and suspends until it is written.
        dataStore.edit { it[KEY_ONBOARDING_DONE] = true }
    }

    suspend fun setOtgHintShown() {
        dataStore.edit { it[KEY_OTG_HINT_SHOWN] = true }
    }

    suspend fun setUsbTetherProven() {
        dataStore.edit { it[KEY_USB_TETHER_PROVEN] = true }
    }

    companion object {
        val KEY_ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
        val KEY_OTG_HINT_SHOWN = booleanPreferencesKey("otg_hint_shown")
        val KEY_USB_TETHER_PROVEN = booleanPreferencesKey("usb_tether_proven")
    }
}
