package com.calsarex.camera.capture

import android.content.Context
import android.util.Log
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.calsarex.camera.ptp.CameraIdentity
import kotlinx.coroutines.flow.first

/** See [ShootSessionStore]. */
internal val Context.shootSessionDataStore by preferencesDataStore(
    name = "active_shoot_session",
    corruptionHandler = ReplaceFileCorruptionHandler { corruption ->
        ShootSessionStore.recoverCorruption(corruption)
    },
)

/**
 * Persists the shoot's event choice, connection method and the capture
 * recovery facts (camera identity and confirmed handles) for that event.
 */
class ShootSessionStore(
    context: Context,
) : ShootSessionPersistence, CaptureRecoveryPersistence {
    private val dataStore = context.applicationContext.shootSessionDataStore

    /** Reads the stored session, or null when no event is chosen. */
    override suspend fun load(): ShootSession? = decodePreferences(dataStore.data.first())

    /** Returns the stored camera identity and confirmed-download handles. */
    override suspend fun loadCaptureRecovery(): CaptureRecoverySnapshot? =
        decodeCaptureRecovery(dataStore.data.first())

    /** Persists capture recovery facts in one DataStore transaction; no-op without an event. */
    override suspend fun saveCaptureRecovery(snapshot: CaptureRecoverySnapshot) {
        dataStore.edit {
            // Recovery facts are tied to the chosen event. Without one, the edit writes nothing.
            if (it[EVENT_ID].isNullOrBlank()) return@edit
            it.putNullableInt(CAMERA_VENDOR_ID, snapshot.identity.vendorId)
            it.putNullableInt(CAMERA_PRODUCT_ID, snapshot.identity.productId)
            it.putNullableString(CAMERA_SERIAL, snapshot.identity.serial)
            it.putNullableString(CAMERA_MODEL, snapshot.identity.model)
            // An empty list is stored as an empty string, which decodes back to no handles.
            it[CAMERA_CONFIRMED_HANDLES] = snapshot.confirmedHandles.joinToString(",")
        }
    }

    /**
     * Records how the next shot reaches the phone.
     *
     * Safe to call while no event is chosen.
     */
    override suspend fun setConnectionMethod(method: String) {
        dataStore.edit {
            if (it[EVENT_ID].isNullOrBlank()) return@edit
            it[METHOD] = method
            it[UPDATED_AT] = System.currentTimeMillis()
        }
    }

    /**
     * Records the event choice. A null or blank id clears the whole record.
     */
    override suspend fun setEvent(
        eventId: String?,
        eventName: String,
    ) {
        dataStore.edit {
            if (eventId.isNullOrBlank()) {
                // Clearing drops every key, so the camera identity, handles and connection method
                // are discarded along with the event.
                it.clear()
                return@edit
            }
            it[EVENT_ID] = eventId
            // A blank name is removed rather than stored. Decoding reads a missing name as an
            // empty string.
            if (eventName.isBlank()) it.remove(EVENT_NAME) else it[EVENT_NAME] = eventName
            it[UPDATED_AT] = System.currentTimeMillis()
        }
    }

    /**
     * Does nothing without a stored event. Disabling keeps whatever connection method was already
     * recorded.
     */
    override suspend fun setFtpEnabled(enabled: Boolean) {
        dataStore.edit {
            if (it[EVENT_ID].isNullOrBlank()) return@edit
            it[FTP_ENABLED] = enabled
            // Enabling FTP also selects it as the connection method.
            if (enabled) it[METHOD] = "FTP"
            it[UPDATED_AT] = System.currentTimeMillis()
        }
    }

    /** Removes the key when the value is null, otherwise stores it as text. */
    private fun MutablePreferences.putNullableInt(
        key: Preferences.Key<String>,
        value: Int?,
    ) {
        if (value == null) {
            remove(key)
        } else {
            // Ids are stored as text and parsed back with toIntOrNull, so text that does not parse
            // reads as null.
            this[key] = value.toString()
        }
    }

    private fun MutablePreferences.putNullableString(
        key: Preferences.Key<String>,
        value: String?,
    ) {
        // Blank counts as absent, matching the blank checks used when decoding.
        if (value.isNullOrBlank()) remove(key) else this[key] = value
    }

    companion object {
        internal val EVENT_ID = stringPreferencesKey("event_id")
        internal val EVENT_NAME = stringPreferencesKey("event_name")
        internal val METHOD = stringPreferencesKey("connection_method")
        internal val FTP_ENABLED = booleanPreferencesKey("ftp_enabled")
        internal val UPDATED_AT = longPreferencesKey("updated_at_ms")
        internal val CAMERA_VENDOR_ID = stringPreferencesKey("camera_vendor_id")
        internal val CAMERA_PRODUCT_ID = stringPreferencesKey("camera_product_id")
        internal val CAMERA_SERIAL = stringPreferencesKey("camera_serial")
        internal val CAMERA_MODEL = stringPreferencesKey("camera_model")
        internal val CAMERA_CONFIRMED_HANDLES = stringPreferencesKey("camera_confirmed_handles")

        /**
         * True once the store had to be reset after corruption. Kept in memory
         * only.
         */
        @Volatile
        internal var recoveredCorruption: Boolean = false

        internal fun decodePreferences(p: Preferences): ShootSession? {
            val id = p[EVENT_ID]
            if (id.isNullOrBlank()) return null
            // Missing keys decode to defaults: FTP off and an update time of 0.
            return ShootSession(
                eventId = id,
                eventName = p[EVENT_NAME].orEmpty(),
                connectionMethod = p[METHOD],
                ftpEnabled = p[FTP_ENABLED] ?: false,
                updatedAtMs = p[UPDATED_AT] ?: 0L,
            )
        }

        internal fun decodeCaptureRecovery(p: Preferences): CaptureRecoverySnapshot? {
            if (p[EVENT_ID].isNullOrBlank()) return null
            val serial = p[CAMERA_SERIAL]
            val model = p[CAMERA_MODEL]
            val vendorId = p[CAMERA_VENDOR_ID]?.toIntOrNull()
            val productId = p[CAMERA_PRODUCT_ID]?.toIntOrNull()
            // If no identity field is present, no snapshot is returned, even when handles are
            // stored.
            if (serial.isNullOrBlank() &&
                model.isNullOrBlank() &&
                vendorId == null &&
                productId == null
            ) {
                return null
            }
            // Malformed and repeated entries are dropped, so "12,x,12,7" decodes to [12, 7].
            val confirmedHandles =
                p[CAMERA_CONFIRMED_HANDLES]
                    .orEmpty()
                    .split(',')
                    .mapNotNull { it.toLongOrNull() }
                    .distinct()
            return CaptureRecoverySnapshot(
                identity =
                    CameraIdentity(
                        vendorId = vendorId,
                        productId = productId,
                        serial = serial,
                        model = model,
                    ),
                confirmedHandles = confirmedHandles,
            )
        }

        /**
         * Logs the corruption and resets the store to empty preferences.
         */
        internal fun recoverCorruption(corruption: Throwable): Preferences {
            // This runs from the ReplaceFileCorruptionHandler, so the returned empty preferences
            // become the store's new contents.
            recoveredCorruption = true
            Log.e("ShootSessionStore", "shoot session DataStore was corrupt", corruption)
            return emptyPreferences()
        }
    }
}
