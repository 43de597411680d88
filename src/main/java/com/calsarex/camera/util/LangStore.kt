package com.calsarex.camera.util

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal val Context.langDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "lang_config",
    corruptionHandler = ReplaceFileCorruptionHandler { corruption ->
        Log.e("LangStore", "language DataStore was corrupt; using English", corruption)
        // A corrupt file is replaced with empty preferences, so lang falls back to "en" instead of
        // the read failing.
        emptyPreferences()
    },
)

/**
 * Language preference store. Holds the in-app UI language (`"en"` or `"te"`); switching it also
 * applies the Android per-app locale. Persisted via DataStore and mirrored into a small
 * SharedPreferences bootstrap file that can be read synchronously at startup.
 */
class LangStore(context: Context) {
    private val appContext = context.applicationContext
    private val ds = appContext.langDataStore

    /** Current language code ("en"/"te") as a DataStore-backed flow; defaults to English. */
    val lang = ds.data.map { it[KEY_LANG] ?: "en" }

    /**
     * Any code other than "te", such as "" or "fr", is cached, stored and applied as "en".
     */
    suspend fun setLang(language: String) {
        val normalized = normalize(language)
        // The cache and bootstrap file are updated before the suspending steps, so synchronous
        // startup reads see the new code even if the locale switch or DataStore write does not
        // complete.
        cached = normalized
        rememberBootstrap(appContext, normalized)
        applyApplicationLocale(normalized) // real per-app locale
        // Written last, so the lang flow emits the new value only after the locale has been
        // applied.
        ds.edit { it[KEY_LANG] = normalized }
    }

    companion object {
        /**
         * Keys of values already on disk; renaming one leaves the saved choice unread.
         */
        private val KEY_LANG = stringPreferencesKey("lang")
        private const val BOOTSTRAP_PREFS = "lang_bootstrap"
        private const val BOOTSTRAP_KEY = "lang"

        /** Process-wide cache of the saved language, readable synchronously before the DataStore
         *  flow resolves. Updated on every [setLang]. */
        @Volatile
        var cached: String = "en"

        fun primeCached(context: Context) {
            // The current cache is the default, and orEmpty turns a null into "", which normalize
            // maps to "en".
            val saved = context.getSharedPreferences(BOOTSTRAP_PREFS, Context.MODE_PRIVATE)
                .getString(BOOTSTRAP_KEY, cached).orEmpty()
            cached = normalize(saved)
        }

        fun rememberBootstrap(context: Context, language: String) {
            context.getSharedPreferences(BOOTSTRAP_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(BOOTSTRAP_KEY, normalize(language))
                .apply()
        }

        /**
         * Apply the app locale on [dispatcher] (Main by default, as the locale applier is a
         * main-thread API). Skipped when the locale is already the requested one.
         */
        internal suspend fun applyApplicationLocale(
            language: String,
            dispatcher: CoroutineContext = Dispatchers.Main,
            applier: LocaleApplier = AppCompatLocaleApplier,
        ) {
            val normalized = normalize(language)
            withContext(dispatcher) {
                // The apply is skipped when the current tags already equal the code, so calling
                // setLang again with the same language does not apply the locale again.
                if (applier.currentTags() != normalized) {
                    applier.apply(normalized)
                }
            }
        }

        /** Only the two supported codes; anything else → English. */
        private fun normalize(language: String): String = when (language) {
            "te" -> "te"
            else -> "en"
        }
    }
}
