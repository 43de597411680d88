package com.calsarex.camera.util

import android.content.Context
import android.util.Log
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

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

/**
 * Persisted camera-setup state for the setup wizard.
 *
 * [load] returns a [WizardMemory] snapshot with the chosen brand and model, the last successful
 * method and the [SetupPathState] of every known connection method. [recordAttempt] and
 * [recordVerified] only accept methods listed in [METHODS].
 */
class WizardPrefs(context: Context) {
    /**
     * The application context keeps this store from holding on to a short-lived Activity context.
     */
    private val dataStore = context.applicationContext.wizardPrefsDataStore

    suspend fun load(): WizardMemory {
        val stored = dataStore.data.first()
        // Only methods in METHODS get an entry, so stored states under any other key are ignored.
        val pathStates = METHODS.associateWith {
            // A stored name with no matching SetupPathState entry falls back to UNTRIED instead of
            // throwing as valueOf would.
            stored[stateKey(it)]?.let { name -> SetupPathState.entries.firstOrNull { s -> s.name == name } }
                ?: SetupPathState.UNTRIED
        }
        return WizardMemory(
            brand = stored[KEY_BRAND],
            model = stored[KEY_MODEL],
            lastMethod = stored[KEY_METHOD],
            lastSuccessAt = stored[KEY_SUCCESS_AT],
            pathStates = pathStates,
            showDontShowAgain = stored[KEY_DONT_SHOW_AGAIN] != true,
        )
    }

    suspend fun recordAttempt(method: String) {
        require(method in METHODS) { "Unknown connection method" }
        dataStore.edit {
            it[stateKey(method)] = SetupPathState.ATTEMPTED.name
        }
    }

    suspend fun recordSuccess(method: String) = recordVerified(method)

    /** Stores the method as the last successful one, with the current time, and marks its path as verified. */
    suspend fun recordVerified(method: String) {
        require(method in METHODS) { "Unknown connection method" }
        // All three values are written in one edit, so a reader never sees the method without its
        // timestamp.
        dataStore.edit {
            it[KEY_METHOD] = method
            it[KEY_SUCCESS_AT] = System.currentTimeMillis()
            it[stateKey(method)] = SetupPathState.VERIFIED_WORKING.name
        }
    }

    suspend fun setBrand(brand: String) {
        dataStore.edit { it[KEY_BRAND] = brand }
    }

    /** Stores the chosen model and brand; a null clears that field. */
    suspend fun saveConnection(model: String?, brand: String?) {
        setModel(model)
        if (brand == null) dataStore.edit { it.remove(KEY_BRAND) } else setBrand(brand)
    }

    suspend fun markUsbComplete() = recordSuccess("USB")

    suspend fun markFtpComplete() = recordSuccess("AUTO_FTP")

    suspend fun markWifiComplete() = recordSuccess("WIFI")

    /** Stores the wizard's closing choice; a method is kept only when [rememberMethod] is set. */
    suspend fun saveChoice(dontShowAgain: Boolean, rememberMethod: Boolean, rememberedMethod: String?) {
        dataStore.edit { prefs ->
            prefs[KEY_DONT_SHOW_AGAIN] = dontShowAgain
            if (rememberMethod && rememberedMethod != null) {
                prefs[KEY_REMEMBERED_METHOD] = rememberedMethod
            } else {
                prefs.remove(KEY_REMEMBERED_METHOD)
            }
        }
    }

    suspend fun setModel(model: String?) {
        dataStore.edit { prefs ->
            if (model == null) prefs.remove(KEY_MODEL) else prefs[KEY_MODEL] = model
        }
    }

    companion object {
        val KEY_BRAND = stringPreferencesKey("wizard_brand")
        val KEY_MODEL = stringPreferencesKey("wizard_model")
        val KEY_METHOD = stringPreferencesKey("wizard_last_method")
        val KEY_SUCCESS_AT = longPreferencesKey("wizard_last_success_at")
        val KEY_DONT_SHOW_AGAIN = booleanPreferencesKey("wizard_dont_show_again")
        val KEY_REMEMBERED_METHOD = stringPreferencesKey("wizard_remembered_method")
        val METHODS = setOf("USB", "AUTO_FTP", "WIFI")

        /**
         * "USB" maps to "wizard_state_usb"; renaming a method orphans its stored state.
         */
        fun stateKey(method: String) =
            stringPreferencesKey("wizard_state_${method.lowercase()}")
    }
}
